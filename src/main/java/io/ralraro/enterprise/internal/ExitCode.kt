/*
 * Process exit codes, where a combined result succeeds only if both inputs succeed.
 */
package io.ralraro.enterprise.internal

enum class ExitCode(val code: Int) {
    SUCCESS(0),
    FAILURE(1);

    fun combine(other: ExitCode): ExitCode {
        // If either is FAILURE, the result is FAILURE.
        return if (this == FAILURE) this else other
    }

    companion object {
        fun fromCode(code: Int): ExitCode {
            // Any other code, such as 2, maps to FAILURE.
            return entries.find { it.code == code } ?: FAILURE
        }
    }
}

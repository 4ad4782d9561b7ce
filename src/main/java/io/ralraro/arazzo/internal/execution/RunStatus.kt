/*
 * Lists the possible run outcomes, each paired with a display label.
 */
package io.ralraro.arazzo.internal.execution

enum class RunStatus(val label: String) {
    SUCCESS("Success"),
    FAILED("Failed"),
    MIXED("Mixed"),
    SKIPPED("Skipped")
}

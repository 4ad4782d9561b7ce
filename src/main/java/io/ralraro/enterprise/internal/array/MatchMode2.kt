/*
 * Maps each array match mode to its configuration string and looks modes up by that string.
 */
package io.ralraro.enterprise.internal.array

enum class MatchMode2(val value: String) {
    EXACT("exact"),
    ANY("any");

    companion object {
        /**
         * An unknown string yields null.
         */
        fun fromValue(value: String): MatchMode2? {
            return entries.firstOrNull { it.value == value }
        }
    }
}

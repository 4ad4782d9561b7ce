/*
 * Holds the length key names and the item-count wording for array messages.
 */
package io.ralraro.enterprise.internal.array

internal const val MIN_LENGTH = "minLength"
internal const val MAX_LENGTH = "maxLength"
internal const val LENGTH = "length"
private val KEYS = listOf(MIN_LENGTH, MAX_LENGTH, LENGTH)

private fun pluralize(count: Int): String {
    // One gives "1 item"; zero and every other count take the plural, as in "0 items".
    return "$count ${if (count == 1) "item" else "items"}"
}

fun describeCount(count: Int): String = pluralize(count)

val ARRAY_KEYS: List<String> = KEYS

/*
 * Holds the array items picked by a first-N or last-N selection and rewrites mismatch messages so
 * they name that slice. describeSlice builds the slice phrase only when both key and requestedSize
 * are set. When it returns null, the message methods fall back to wording about the whole array.
 */
package io.ralraro.enterprise.internal.array

internal data class SelectedArraySlice(
    val items: List<ArrayItem>,
    val key: String? = null,
    val requestedSize: Int? = null,
) {
    private fun describeSlice(): String? {
        val key = this.key ?: return null
        val count = requestedSize ?: return null
        // Only inFirst and inLast are accepted, and any other key throws IllegalStateException
        // once a message is built.
        val description = when (key) {
            "inFirst" -> "the first ${count} array items"
            "inLast" -> "the last ${count} array items"
            else -> throw IllegalStateException("Unknown array slice key $key")
        }

        val range = if (items.isEmpty()) {
            "the selected slice is empty"
        } else {
            // An array shorter than requested yields fewer items. For example, inLast with count 5
            // over three items reads as effective indices from the first to the last item's
            // payloadIndex.
            val quantifier = if (items.size < count) "effective indices" else "indices"
            "$quantifier ${items.first().payloadIndex}..${items.last().payloadIndex}"
        }

        return "$description ($range)"
    }

    fun withSliceContext(message: String): String {
        val context = describeSlice() ?: return message
        // The message's first letter is lowercased so it reads on after the prefix. For example,
        // "The matcher expected..." becomes "Within the first 2 array items (indices 0..1), the
        // matcher expected...".
        return "Within $context, ${message.replaceFirstChar { it.lowercase() }}"
    }

    fun describeItemMismatch(description: String, index: Int): String {
        return if (describeSlice() != null) {
            withSliceContext(
                "The matcher expected the item at slice index $index to match $description, but the selected slice contains only ${describeCount(items.size)}."
            )
        } else {
            "The matcher expected array item [$index] to match $description, but the array contains only ${describeCount(items.size)}."
        }
    }

    fun describeArrayMismatch(description: String, index: Int, arrayIndex: Int): String {
        return if (describeSlice() != null) {
            withSliceContext(
                "The matcher expected the item at slice index $index (array index $arrayIndex) to match $description, but it did not."
            )
        } else {
            "The matcher expected array item [$index] to match $description, but it did not."
        }
    }
}

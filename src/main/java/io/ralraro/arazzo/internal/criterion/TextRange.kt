/*
 * Marks a span of expression text by its start and end positions.
 */
package io.ralraro.arazzo.internal.criterion

data class TextRange(
    val start: Int,
    val end: Int
) {
    companion object {
        /**
         * Gives a zero-width range: at(5) yields start 5 and end 5.
         */
        fun at(position: Int): TextRange = TextRange(position, position)
    }
}

/*
 * Offsets spanning a piece of template text; collapsedAt(5) gives TextRange(5, 5).
 */
package io.ralraro.enterprise.internal.template

data class TextRange(val start: Int, val end: Int) {
    companion object {
        fun collapsedAt(offset: Int): TextRange = TextRange(offset, offset)
    }
}

/*
 * Models either no style or an explicit set of style names, so callers read styles the same way
 * for both.
 */
package io.ralraro.arazzo.internal.report

internal sealed interface OutputStyle {
    val styles: Set<String>

    data object NoStyle : OutputStyle {
        override val styles: Set<String> = emptySet()
        override fun toString() = "NoStyle"
    }

    /**
     * Style(emptySet()) is not equal to NoStyle, even though both expose an empty styles set.
     */
    data class Style(override val styles: Set<String>) : OutputStyle
}

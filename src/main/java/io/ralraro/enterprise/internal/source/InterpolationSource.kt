/*
 * Describes where an interpolated value comes from, either a named lookup in an identified source
 * or an inline default, each keeping its raw text and its value's text range.
 */
package io.ralraro.enterprise.internal.source

import io.ralraro.enterprise.internal.template.TextRange

sealed interface InterpolationSource {
    val raw: String
    val valueOffset: TextRange

    data class Source(
        val sourceId: String,
        val lookupName: String,
        override val raw: String,
        override val valueOffset: TextRange
    ) : InterpolationSource

    data class Default(val range: TextRange, override val raw: String) : InterpolationSource {
        override val valueOffset: TextRange = range
    }
}

/*
 * Traces how the template at one JSON Pointer resolved, keeping its original text. Either the
 * whole value was a single expression traced with its resolved value, or it mixed parts that were
 * rendered into one resolvedText string.
 */
package io.ralraro.enterprise.internal.source

import com.fasterxml.jackson.core.JsonPointer

sealed interface TemplateNodeTrace<out N> {
    val pointer: JsonPointer
    val originalText: String

    data class WholeExpressionTemplateNodeTrace<out N>(
        override val pointer: JsonPointer, override val originalText: String, val expression: ResolvedExpressionTrace<N>
    ) : TemplateNodeTrace<N>

    data class InterpolatedTemplateNodeTrace<out N>(
        override val pointer: JsonPointer, override val originalText: String, val parts: List<TemplatePartTrace<N>>, val resolvedText: String
    ) : TemplateNodeTrace<N>
}

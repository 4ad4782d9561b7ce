/*
 * Traces one piece of interpolated text, either a verbatim literal or an expression's rendered
 * text plus its resolution.
 */
package io.ralraro.enterprise.internal.source

sealed interface TemplatePartTrace<out N> {
    data class LiteralTemplatePartTrace<out N>(val text: String): TemplatePartTrace<N>
    data class ExpressionTemplatePartTrace<out N>(val resolvedText: String, val interpolatedExpression: ResolvedExpressionTrace<N>): TemplatePartTrace<N>
}

/*
 * Classifies a parsed string template: no substitution, one expression for the whole value, or
 * text mixed with expressions.
 */
package io.ralraro.enterprise.internal.interpolation

import io.ralraro.enterprise.internal.template.ast.TemplateNode

sealed interface TemplatePart {
    data object Literal : TemplatePart

    data class WholeExpression(
        val expression: TemplateNode.TemplateExpression,
    ) : TemplatePart

    data class Interpolated(
        val parts: List<TemplateNode>,
    ) : TemplatePart
}

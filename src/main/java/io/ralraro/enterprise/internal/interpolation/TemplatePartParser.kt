/*
 * Turns an interpolation string into a TemplatePart in two stages: InterpolationParser tokenizes
 * the input, then TemplateParser builds a document from the tokens, which is then classified. A
 * failure at either stage returns that stage's diagnostics in a new Failure and skips
 * classification.
 */
package io.ralraro.enterprise.internal.interpolation

import io.ralraro.enterprise.internal.template.TemplateResult
import io.ralraro.enterprise.internal.template.ast.TemplateDocument
import io.ralraro.enterprise.internal.template.ast.TemplateNode.TemplateExpression
import io.ralraro.enterprise.internal.template.parse.TemplateParser
import io.ralraro.enterprise.internal.template.scan.InterpolationParser

class TemplatePartParser {
    fun parseInterpolation(input: String): TemplateResult<TemplatePart> {
        return when (val tokenResult = InterpolationParser.parse(input)) {
            is TemplateResult.Success -> when (val documentResult = TemplateParser.parse(tokenResult.value)) {
                is TemplateResult.Success -> TemplateResult.Success(documentResult.value.toResolutionSource())
                is TemplateResult.Failure -> TemplateResult.Failure(documentResult.diagnostics)
            }
            is TemplateResult.Failure -> TemplateResult.Failure(tokenResult.diagnostics)
        }
    }

    private fun TemplateDocument.toResolutionSource(): TemplatePart {
        // Input whose parts contain no expression is treated as a plain literal, and its parts are
        // not kept.
        if (parts.none { it is TemplateExpression }) {
            return TemplatePart.Literal
        }
        // A single expression with no other parts becomes WholeExpression; an expression mixed
        // with text, or several expressions, becomes Interpolated with every part kept in order.
        val expression = parts.singleOrNull() as? TemplateExpression
        return when {
            expression != null -> TemplatePart.WholeExpression(expression)
            else -> TemplatePart.Interpolated(parts)
        }
    }
}

/*
 * Records an interpolated expression whose rendered text changed, holding the new rendered string,
 * the value node inferred for it if any, and the expression's trace.
 */
package io.ralraro.enterprise.internal.interpolation.match

import io.ralraro.enterprise.internal.source.TemplatePartTrace

internal data class ChangedInterpolatedExpression<N>(
    val inferredValueNode: N?,
    val renderedValue: String,
    val expressionPart: TemplatePartTrace.ExpressionTemplatePartTrace<N>
) {
    override fun toString(): String {
        return "ChangedInterpolatedExpression(inferredValueNode=$inferredValueNode, renderedValue=$renderedValue, expressionPart=$expressionPart)"
    }
}

/*
 * Records an interpolated expression whose rendered text changed, holding the new rendered string,
 * the value node inferred for it, and the expression's trace.
 */
package io.ralraro.enterprise.internal.interpolation.match

import io.ralraro.enterprise.internal.source.TemplatePartTrace

internal data class ChangedInterpolatedExpression<N>(
    val inferredValueNode: N,
    val inferredValueType: String,
    val expressionPart: TemplatePartTrace.ExpressionTemplatePartTrace<N>
) {
    override fun toString(): String {
        return "ChangedInterpolatedExpression(inferredValueNode=$inferredValueNode, inferredValueType=$inferredValueType, expressionPart=$expressionPart)"
    }
}

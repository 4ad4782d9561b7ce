/*
 * Turns a constraint a criterion pins (a number, string, boolean, list or map) into the value an
 * example carries.
 */
package io.ralraro.arazzo.internal.matching.patterns

import io.ralraro.arazzo.internal.expression.ExpressionHelper
import io.ralraro.core.value.Value

class DefaultOutputVisitor {
    fun visit(constraint: Any?): Value = ExpressionHelper.toValue(constraint)
}

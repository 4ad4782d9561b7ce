/*
 * The runtime-expression evaluator of expression.evaluation bound to one lookup, as the mock's step
 * executions resolve a step's parameters and body against their context.
 */
package io.ralraro.arazzo.internal.matching.values

import io.ralraro.arazzo.internal.expression.evaluation.ExpressionEvaluator as ValueExpressionEvaluator
import io.ralraro.core.value.Value

class ExpressionEvaluator(private val lookup: (String) -> Value) {
    fun resolve(value: Value): Value = evaluator.evaluate(value, lookup)

    private companion object {
        val evaluator = ValueExpressionEvaluator()
    }
}

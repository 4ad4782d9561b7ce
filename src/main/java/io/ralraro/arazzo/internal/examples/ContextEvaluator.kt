/*
 * Adapts an ExtendedContext to the ContextEvaluatorBase interface, so expressions are resolved
 * against the current workflow context.
 */
package io.ralraro.arazzo.internal.examples

import io.ralraro.arazzo.internal.expression.evaluation.ContextEvaluatorBase
import io.ralraro.arazzo.internal.expression.evaluation.EvaluationResult
import io.ralraro.core.utilities.exceptionCauseMessage

internal class ContextEvaluator(
    val context: ExtendedContext
) : ContextEvaluatorBase {
    /**
     * Errors from lookup or native conversion become a Failure with the expression and cause
     * message instead of propagating.
     */
    override fun at(expression: String): EvaluationResult {
        return runCatching { context.resolveValue(expression).toNativeValue() }
            .fold(
                onSuccess = { EvaluationResult.Success(it) },
                onFailure = { EvaluationResult.Failure(expression, exceptionCauseMessage(it)) }
            )
    }
}

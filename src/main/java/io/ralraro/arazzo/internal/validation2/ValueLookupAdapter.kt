/*
 * Lets the expression evaluator read values from an EvaluationContext, returning each found value
 * in native form.
 */
package io.ralraro.arazzo.internal.validation2

import io.ralraro.arazzo.internal.expression.evaluation.ContextEvaluatorBase
import io.ralraro.arazzo.internal.expression.evaluation.EvaluationResult
import io.ralraro.core.utilities.exceptionCauseMessage

class ValueLookupAdapter(private val store: EvaluationContext) : ContextEvaluatorBase {
    /**
     * Any lookup or conversion exception becomes a Failure with the key and the cause message
     * instead of propagating.
     */
    override fun at(key: String): EvaluationResult = runCatching {
        EvaluationResult.Success(store.lookup(key).toNativeValue())
    }.getOrElse {
        EvaluationResult.Failure(key, exceptionCauseMessage(it))
    }
}

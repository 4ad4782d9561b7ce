/*
 * Reads a runtime expression's value from some context; EvaluationResult says whether it was found.
 */
package io.ralraro.arazzo.internal.expression.evaluation

interface ContextEvaluatorBase {
    fun at(key: String): EvaluationResult
}

sealed class EvaluationResult {
    data class Success(val value: Any?) : EvaluationResult()
    data class Failure(val key: String, val message: String) : EvaluationResult()
}

/*
 * Pairs an assertion result and its description with the execution result it belongs to.
 */
package io.ralraro.arazzo.internal.execution2

import io.ralraro.arazzo.internal.execution.ExecutionResult
import io.ralraro.core.Result

data class PendingInputAssertion(
    val executionResult: ExecutionResult,
    val result: Result,
    val description: String,
) {
    /**
     * Replaces the execution result but carries over the current actionResults.
     */
    fun withExecutionResult(update: ExecutionResult): PendingInputAssertion {
        return copy(executionResult = update.copy(actionResults = executionResult.actionResults))
    }
}

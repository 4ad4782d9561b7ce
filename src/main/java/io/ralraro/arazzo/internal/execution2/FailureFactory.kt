/*
 * Builds failed ExecutionResults for a flow step by wrapping the error text in Result.Failure,
 * passing the same document as both step store and updated store.
 */
package io.ralraro.arazzo.internal.execution2

import io.ralraro.arazzo.internal.execution.ExecutionResult
import io.ralraro.arazzo.internal.execution.WorkflowDocument
import io.ralraro.core.Result

internal object FailureFactory {
    fun createFailure(source: FlowStep, message: String, store: WorkflowDocument) =
        build(source, Result.Failure(message), store)

    fun createFailureWithFlag(source: FlowStep, message: String, store: WorkflowDocument, applyFilter: Boolean = true) =
        build(source, Result.Failure(message, isPartial = applyFilter), store)

    private fun build(source: FlowStep, result: Result, store: WorkflowDocument) = ExecutionResult(
        workflow = source.workflow,
        step = source.step,
        result = result,
        stepStore = store,
        updatedStore = store,
    )
}

/*
 * Bundles a step's ExecutionResult with the WorkflowDocument as that step updated it and any input
 * assertions still pending, which default to none, each exposed through a read-only accessor.
 */
package io.ralraro.arazzo.internal.execution2

import io.ralraro.arazzo.internal.execution.ExecutionResult
import io.ralraro.arazzo.internal.execution.WorkflowDocument

data class StepExecution(
    val result: ExecutionResult,
    val updatedStore: WorkflowDocument,
    val inputAssertions: List<PendingInputAssertion> = emptyList(),
) {
    val resultState: ExecutionResult get() = result
    val storeState: WorkflowDocument get() = updatedStore
    val assertionList: List<PendingInputAssertion> get() = inputAssertions
}

/*
 * The result of advancing a flow is sealed, so a when over it must handle every case.
 */
package io.ralraro.arazzo.internal.execution2

import io.ralraro.arazzo.internal.execution.LookupFailure

sealed interface FlowOutcome {
    data class ContinueFlow(val flow: Flow) : FlowOutcome
    data class FlowCompleted(val flow: Flow) : FlowOutcome

    data class TransferToWorkflow(
        val target: LookupFailure.WorkflowNotFound,
        val sourceFlow: Flow
    ) : FlowOutcome

    /**
     * Like TransferToWorkflow, but also keeps the FlowStep to retry afterwards.
     */
    data class RetryAfterWorkflow(
        val target: LookupFailure.WorkflowNotFound,
        val retry: FlowStep,
        val sourceFlow: Flow
    ) : FlowOutcome
}

/*
 * Models the two ways a lookup by id can fail, a missing workflow or a missing step, and turns
 * each into a ContractException whose message shows the id with its quotes removed.
 */
package io.ralraro.arazzo.internal.execution

import io.ralraro.arazzo.internal.workflow.removeQuotes
import io.ralraro.core.pattern.ContractException

sealed interface LookupFailure {
    /**
     * Each case passes its unmodified id as the second argument; only the message uses the
     * quote-stripped form.
     */
    fun toContractException(): ContractException

    data class WorkflowNotFound(val workflowId: String) : LookupFailure {
        override fun toContractException(): ContractException = ContractException(
            "Workflow with workflowId ${workflowId.removeQuotes()} not found",
            workflowId
        )
    }

    data class StepNotFound(val stepId: String) : LookupFailure {
        override fun toContractException(): ContractException = ContractException(
            "Step with stepId ${stepId.removeQuotes()} not found in the current workflow",
            stepId
        )
    }
}

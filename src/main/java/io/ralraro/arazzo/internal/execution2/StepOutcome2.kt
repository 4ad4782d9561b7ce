/*
 * Models how a step ended: rejected on license, failed with a throwable, or completed with its
 * store before and after plus its fork attempts.
 */
package io.ralraro.arazzo.internal.execution2

import io.ralraro.arazzo.internal.execution.ExecutionResult
import io.ralraro.arazzo.internal.execution.WorkflowDocument

sealed interface StepOutcome2 {
    val source: FlowStep

    data class LicenseRejected(override val source: FlowStep) : StepOutcome2
    data class StepFailure(override val source: FlowStep, val failure: Throwable) : StepOutcome2

    data class StepCompleted(
        override val source: FlowStep,
        val baseStore: WorkflowDocument,
        val attempts: List<ForkAttempt>,
        val updatedStore: WorkflowDocument
    ) : StepOutcome2 {
        init {
            require(attempts.isNotEmpty()) { "A completed fork must contain at least one attempt" }
        }

        /**
         * Takes the execution result of the final attempt; the init check ensures last() always
         * has an element.
         */
        val lastStore: ExecutionResult
            get() = attempts.last().execution.result
    }
}

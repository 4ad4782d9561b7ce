/*
 * Outcome of a sub-workflow run, either its outputs or the failure that stopped it.
 */
package io.ralraro.arazzo.internal.execution2

import io.ralraro.core.value.JSONObjectValue

/** Result of running a workflow (used by [WorkflowInvoker]). */
sealed interface WorkflowOutcome {
    /**
     * Present on both variants, so pending assertions can be read whether the run succeeded or
     * failed.
     */
    val inputAssertions: List<PendingInputAssertion>

    data class Completed(
        val outputs: JSONObjectValue,
        override val inputAssertions: List<PendingInputAssertion>
    ) : WorkflowOutcome

    data class Failed(
        val failure: Throwable,
        override val inputAssertions: List<PendingInputAssertion>
    ) : WorkflowOutcome
}

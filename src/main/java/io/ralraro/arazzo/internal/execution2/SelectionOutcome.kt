/*
 * Results of Selection transitions. Changed carries the new selection and the steps passed over,
 * which are empty by default as in resumeFlow, while ResumeRetry also carries the flow restarted
 * from a deferred retry.
 */
package io.ralraro.arazzo.internal.execution2

internal sealed interface SelectionOutcome {
    data class Changed(
        val selection: Selection,
        val skipped: List<FlowStep> = emptyList(),
    ) : SelectionOutcome {
        val selectionState: Selection get() = selection
        val skippedSteps: List<FlowStep> get() = skipped
    }

    data class ResumeRetry(
        val selection: Selection,
        val flow: Flow,
        val skipped: List<FlowStep>,
    ) : SelectionOutcome {
        val selectionState: Selection get() = selection
        val flowState: Flow get() = flow
        val skippedSteps: List<FlowStep> get() = skipped
    }
}

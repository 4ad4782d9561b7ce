/*
 * Either nothing to resume, or a pending retry with flow, step, source and delay.
 */
package io.ralraro.arazzo.internal.execution2

internal sealed interface ResumeState {
    data object None : ResumeState

    data class Pending(
        val flow: Flow,
        val retry: FlowStep,
        val resumeSource: StepTarget,
        val resumeAfter: ResumeDelay,
    ) : ResumeState
}

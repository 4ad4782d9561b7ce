/*
 * Tracks which workflow of an ordered selection is running, where execution resumes, and an
 * optional saved retry, as an immutable value whose transitions each return a copy wrapped in a
 * SelectionOutcome. advance moves on after a flow ends, while retry and resumeFlow jump to a
 * workflow named by a WorkflowNotFound failure and resolved through the catalog. A forward jump
 * reports the steps it passes over as skipped. A retry saved by resumeFlow is replayed by a later
 * advance once no in-range resume index remains.
 */
package io.ralraro.arazzo.internal.execution2

import io.ralraro.arazzo.internal.execution.LookupFailure
import io.ralraro.arazzo.internal.workflow.Workflow

internal data class Selection(
    private val active: ExecutionStatus,
    private val resumeAfter: ResumeDelay,
    private val deferredRetry: ResumeState,
    private val selected: List<Workflow>,
    private val catalog: Map<String, Workflow>,
) {
    val activeState: ExecutionStatus get() = active
    val resumeState: ResumeDelay get() = resumeAfter
    val deferredState: ResumeState get() = deferredRetry
    val selectedSteps: List<Workflow> get() = selected
    val catalogMap: Map<String, Workflow> get() = catalog

    fun isFinished(): Boolean = active == ExecutionStatus.Finished
    /**
     * A Selected index is used directly, so one at or past the end of selected throws, and a
     * finished selection throws rather than returning a workflow.
     */
    fun currentStep(): Workflow = when (val status = active) {
        is ExecutionStatus.External -> status.workflow
        is ExecutionStatus.Selected -> selected[status.index]
        ExecutionStatus.Finished -> error("Selection is complete")
    }

    // Resumes at a pending index first, then replays a deferred retry, otherwise finishes.
    fun advance(current: Flow): SelectionOutcome {
        val index = resumeIndex()
        if (index != null) return resumeAt(index, current.skipped)

        val deferred = retryDeferred(current)
        if (deferred != null) return deferred

        return finishWith(current.skipped)
    }

    private fun resumeIndex(): Int? {
        // Only an At delay, after normalized(), yields an index, and that index must be below
        // selected.size. With three selected workflows At(3) gives null, so advance falls through
        // to the deferred retry or to finishing.
        val resume = resumeAfter.normalized() as? ResumeDelay.At ?: return null
        return resume.index.takeIf { it < selected.size }
    }

    private fun resumeAt(index: Int, skipped: List<FlowStep>): SelectionOutcome.Changed {
        val nextSelection = copy(
            active = ExecutionStatus.Selected(index),
            resumeAfter = ResumeDelay.At(index),
        )
        return SelectionOutcome.Changed(nextSelection, skipped)
    }

    private fun retryDeferred(current: Flow): SelectionOutcome.ResumeRetry? {
        val deferred = deferredRetry as? ResumeState.Pending ?: return null
        // The active target and resume point that resumeFlow captured are restored, and the
        // pending entry is cleared so the retry replays only once.
        val retryFlow = deferred.flow.restartWith(deferred.retry)
        val nextSelection = copy(
            active = deferred.resumeSource.fromRetryState(),
            resumeAfter = deferred.resumeAfter,
            deferredRetry = ResumeState.None,
        )
        return SelectionOutcome.ResumeRetry(nextSelection, retryFlow, current.skipped)
    }

    private fun finishWith(skipped: List<FlowStep>): SelectionOutcome.Changed {
        val nextSelection = copy(
            active = ExecutionStatus.Finished,
            resumeAfter = ResumeDelay.Immediate,
        )
        return SelectionOutcome.Changed(nextSelection, skipped)
    }

    fun retry(notFound: LookupFailure.WorkflowNotFound): SelectionOutcome.Changed {
        val step = lookupStep(notFound)
        val targetIndex = indexOfStep(step)
        // currentIndex is null when the active workflow is external. That suppresses skipped steps
        // and lets the resume point follow the target alone.
        val currentIndex = activeIndex(active)
        val skipped = skippedBetween(currentIndex, targetIndex)
        val updated = withRange(step, targetIndex, currentIndex)

        return SelectionOutcome.Changed(updated, skipped)
    }

    private fun withRange(
        step: Workflow,
        targetIndex: Int?,
        currentIndex: Int?,
    ): Selection {
        val updatedActive = activeFor(step, targetIndex)
        val updatedResumeAfter = resumePoint(currentIndex, targetIndex)
        return copy(
            active = updatedActive,
            resumeAfter = updatedResumeAfter,
            deferredRetry = ResumeState.None,
        )
    }

    private fun resumePoint(currentIndex: Int?, targetIndex: Int?): ResumeDelay =
        when {
            targetIndex == null -> ResumeDelay.Immediate
            currentIndex == null -> ResumeDelay.At(targetIndex)
            else -> ResumeDelay.At(maxOf(currentIndex, targetIndex))
        }

    // Steps of the selected workflows strictly between the current and the target index.
    private fun skippedBetween(currentIndex: Int?, targetIndex: Int?): List<FlowStep> {
        if (currentIndex == null || targetIndex == null) return emptyList()
        // A backward or same-index jump skips nothing. Current 1 with target 3 returns only the
        // steps of selected[2], each paired with its workflow.
        if (targetIndex <= currentIndex) return emptyList()
        return selected.subList(currentIndex + 1, targetIndex)
            .flatMap { workflow -> workflow.steps.map { FlowStep(workflow, it) } }
    }

    fun resumeFlow(notFound: LookupFailure.WorkflowNotFound, flow: Flow, retry: FlowStep): SelectionOutcome.Changed {
        val step = lookupStep(notFound)
        val targetIndex = indexOfStep(step)
        val updatedActive = activeFor(step, targetIndex)
        // deferredRetryOf reads active before the copy below replaces it, so the saved target is
        // where execution was, not where it is jumping to.
        val deferredRetry = deferredRetryOf(flow, retry)
        val updatedSelection = copy(
            active = updatedActive,
            resumeAfter = toResumePoint(targetIndex),
            deferredRetry = deferredRetry,
        )
        return SelectionOutcome.Changed(updatedSelection)
    }

    /**
     * Throws through toRetryState if the selection is already finished. The saved resume point is
     * At(current index), or Immediate when the active workflow is external.
     */
    private fun deferredRetryOf(flow: Flow, retry: FlowStep): ResumeState.Pending =
        ResumeState.Pending(
            flow = flow,
            retry = retry,
            resumeSource = active.toRetryState(),
            resumeAfter = toResumePoint(activeIndex(active)),
        )

    private fun activeFor(step: Workflow, targetIndex: Int?): ExecutionStatus =
        if (targetIndex != null) ExecutionStatus.Selected(targetIndex) else ExecutionStatus.External(step)

    private fun ExecutionStatus.toRetryState(): StepTarget = when (this) {
        is ExecutionStatus.Selected -> StepTarget.Selected(index)
        is ExecutionStatus.External -> StepTarget.External(workflow)
        ExecutionStatus.Finished -> error("Cannot retry from a finished selection")
    }

    private fun StepTarget.fromRetryState(): ExecutionStatus = when (this) {
        is StepTarget.Selected -> ExecutionStatus.Selected(index)
        is StepTarget.External -> ExecutionStatus.External(workflow)
    }

    private fun toResumePoint(targetIndex: Int?): ResumeDelay =
        if (targetIndex != null) ResumeDelay.At(targetIndex) else ResumeDelay.Immediate

    /**
     * Matches by workflowId, so the first duplicate wins. A workflow absent from selected gives
     * null and is then treated as external.
     */
    private fun indexOfStep(step: Workflow): Int? =
        selected.indexOfFirst { it.workflowId == step.workflowId }.takeIf { it >= 0 }

    private fun activeIndex(status: ExecutionStatus): Int? =
        (status as? ExecutionStatus.Selected)?.index

    /**
     * An id missing from the catalog becomes the failure's contract exception, which aborts retry
     * and resumeFlow before any state is copied.
     */
    private fun lookupStep(notFound: LookupFailure.WorkflowNotFound): Workflow =
        catalog[notFound.workflowId] ?: throw notFound.toContractException()
}

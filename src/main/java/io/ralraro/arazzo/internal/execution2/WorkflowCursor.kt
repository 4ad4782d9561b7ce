/*
 * Runs a list of selected workflows one step at a time by pairing a Flow, which holds the running
 * workflow and its step stack, with a Selection, which tracks the current selected workflow and
 * whether the run is finished. build seeds both from the first selected workflow. step applies a
 * step's outcome to the Flow. Depending on the FlowOutcome, the cursor either stays in the flow or
 * asks the Selection to resume, retry or advance, then rebuilds itself around the Selection's
 * current workflow. Every method returns a new cursor instead of changing this one.
 */
package io.ralraro.arazzo.internal.execution2

import io.ralraro.arazzo.internal.execution.LookupFailure
import io.ralraro.arazzo.internal.execution.StepOutcome
import io.ralraro.arazzo.internal.workflow.Workflow

class WorkflowCursor private constructor(
    val state: Flow,
    private val progress: Selection,
) {
    companion object Builder {
        /**
         * workflows defaults to the selected list and is indexed by workflowId, and the last entry
         * wins on duplicate ids. The run starts at selection index 0, resuming after index 0 and
         * nothing pending.
         */
        fun build(selected: List<Workflow>, workflows: List<Workflow> = selected): WorkflowCursor {
            require(selected.isNotEmpty()) { "At least one workflow must be selected" }
            val workflowById = workflows.associateBy { it.workflowId }
            // The first selected workflow needs at least one step, because steps.first() throws
            // NoSuchElementException on an empty list.
            val initialWorkflow = selected.first()
            return WorkflowCursor(
                state = Flow(
                    workflow = initialWorkflow,
                    pending = listOf(FlowStep(workflow = initialWorkflow, step = initialWorkflow.steps.first())),
                ),
                progress = Selection(
                    active = ExecutionStatus.Selected(0),
                    resumeAfter = ResumeDelay.Fixed(0),
                    deferredRetry = ResumeState.None,
                    selected = selected.toList(),
                    catalog = workflowById,
                ),
            )
        }
    }

    val isDone: Boolean
        get() = progress.isFinished()

    /**
     * Null when the flow has no pending step.
     */
    fun firstStep(): FlowStep? = state.pending.firstOrNull()

    /**
     * The Selection is unchanged, and only the Flow moves past the given step.
     */
    fun advance(step: FlowStep): WorkflowCursor = WorkflowCursor(state.advance(step), progress)

    /**
     * ContinueFlow stays in the current workflow, clears its pending list and reports its skipped
     * steps. The other outcomes hand control to the Selection.
     */
    fun step(step: FlowStep, outcome: StepOutcome): Transition {
        return when (val nested = state.applyDirective(step, outcome)) {
            is FlowOutcome.ContinueFlow -> Transition.Changed(
                state = WorkflowCursor(state = nested.flow.clearPending(), progress = progress),
                skipped = nested.flow.skipped,
            )
            is FlowOutcome.RetryAfterWorkflow -> retryAfterWorkflow(nested)
            is FlowOutcome.TransferToWorkflow -> transferWithSkips(nested.target, nested.sourceFlow)
            is FlowOutcome.FlowCompleted -> transfer(nested.flow)
        }
    }

    /**
     * The Selection resumes with the runner workflow. The cursor then restarts at the first step
     * of the Selection's current workflow, marked as a resume.
     */
    private fun retryAfterWorkflow(outcome: FlowOutcome.RetryAfterWorkflow): Transition.Changed {
        val advanced = progress.resumeFlow(outcome.target, outcome.sourceFlow, outcome.retry)
        return Transition.Changed(
            state = rootState(advanced.selection, resume = true),
            skipped = buildList {
                addAll(outcome.sourceFlow.skipped)
                addAll(advanced.skipped)
            },
        )
    }

    /**
     * Runs when the flow completes. The Selection either resumes a pending retry or changes, and
     * both paths report the completed workflow.
     */
    private fun transfer(flow: Flow): Transition {
        return when (val transition = progress.advance(flow)) {
            is SelectionOutcome.ResumeRetry -> resolveTransfer(flow, transition)
            is SelectionOutcome.Changed -> resolveChange(flow, transition)
        }
    }

    /**
     * Uses the flow returned by the Selection as it is, instead of restarting at a first step.
     */
    private fun resolveTransfer(flow: Flow, transition: SelectionOutcome.ResumeRetry): Transition.WorkflowCompleted {
        return Transition.WorkflowCompleted(
            state = WorkflowCursor(state = transition.flow, progress = transition.selection),
            workflow = flow.workflow,
            skipped = transition.skipped,
        )
    }

    private fun resolveChange(flow: Flow, transition: SelectionOutcome.Changed): Transition.WorkflowCompleted {
        // A finished selection keeps the completed flow with pending cleared. Otherwise the cursor
        // starts the new current workflow at its first step without resume.
        val state =
            if (transition.selection.isFinished()) WorkflowCursor(state = flow.clearPending(), progress = transition.selection)
            else rootState(transition.selection, resume = false)
        return Transition.WorkflowCompleted(
            state = state,
            workflow = flow.workflow,
            skipped = transition.skipped,
        )
    }

    /**
     * The Selection retries after the missing workflow. The cursor restarts at the current
     * workflow, and the result names the workflow the lookup failed from.
     */
    private fun transferWithSkips(failure: LookupFailure.WorkflowNotFound, nested: Flow): Transition.Transferred {
        val advanced = progress.retry(failure)
        return Transition.Transferred(
            state = rootState(advanced.selection, resume = false),
            source = nested.workflow,
            skipped = nested.skipped + advanced.skipped,
        )
    }

    /**
     * Builds a one-entry stack at the first step of the selection's current workflow. resume is
     * true after a resumed retry and false after a transfer or change.
     */
    private fun rootState(selection: Selection, resume: Boolean): WorkflowCursor {
        val current = selection.currentStep()
        return WorkflowCursor(
            state = Flow(
                workflow = current,
                pending = listOf(FlowStep(workflow = current, step = current.steps.first(), isPartOfRetry = resume)),
            ),
            progress = selection,
        )
    }
}

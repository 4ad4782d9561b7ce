/*
 * Schedules one workflow's steps immutably: every method returns a copy or a FlowOutcome. advance
 * pops the running step from the head of pending, and applyDirective turns that step's StepOutcome
 * into what runs next. Continue follows declared order, End skips the rest, Goto jumps to a step
 * or another workflow, and Retry requeues the step with its action applied.
 */
package io.ralraro.arazzo.internal.execution2

import io.ralraro.arazzo.internal.execution.LookupFailure
import io.ralraro.arazzo.internal.execution.StepOutcome
import io.ralraro.arazzo.internal.workflow.Step2
import io.ralraro.arazzo.internal.workflow.Workflow

data class Flow(
    val workflow: Workflow,
    val pending: List<FlowStep>,
    val skipped: List<FlowStep> = emptyList(),
) {
    /**
     * Throws unless activeStep heads pending; an empty queue also fails the check.
     */
    fun advance(activeStep: FlowStep): Flow {
        check(pending.firstOrNull() == activeStep) { "Selected step must be at the head of pending work" }
        return copy(pending = pending.drop(1))
    }

    /**
     * Empties only skipped; pending is kept.
     */
    fun clearPending(): Flow {
        return copy(skipped = emptyList())
    }

    /**
     * Replaces the queue with step alone and forgets skipped steps.
     */
    fun restartWith(step: FlowStep): Flow {
        return copy(pending = listOf(step), skipped = emptyList())
    }

    /**
     * A step from another workflow throws before any directive applies.
     */
    fun applyDirective(activeStep: FlowStep, directive: StepOutcome): FlowOutcome {
        requireInWorkflow(activeStep)
        return when (directive) {
            StepOutcome.Continue -> runNext(activeStep)
            StepOutcome.End -> finishRemaining(activeStep)
            is StepOutcome.Retry -> applyJump(activeStep, directive)
            is StepOutcome.Goto -> applyFailureAction(activeStep, directive.target)
        }
    }

    private fun requireInWorkflow(activeStep: FlowStep) {
        check(activeStep.workflow.workflowId == this.workflow.workflowId) {
            "Current step belongs to a different workflow"
        }
        check(this.workflow.steps.any { it.stepId == activeStep.step.stepId }) {
            "Step ${activeStep.step.stepId} does not belong to workflow ${this.workflow.workflowId}"
        }
    }

    private fun finishEmpty(): FlowOutcome.FlowCompleted {
        return FlowOutcome.FlowCompleted(copy(pending = emptyList()))
    }

    /**
     * With steps a, b, c, End at a appends b and c to skipped.
     */
    private fun finishRemaining(step: FlowStep): FlowOutcome.FlowCompleted {
        val skippedWork = remainingSteps(step).map { nextStep -> nextStep.toFlowStep() }
        return FlowOutcome.FlowCompleted(copy(pending = emptyList(), skipped = skipped + skippedWork))
    }

    private fun runNext(activeStep: FlowStep): FlowOutcome {
        // A deferred step hands control back to the work already queued behind it
        if (activeStep.isPartOfRetry && pending.isNotEmpty()) return FlowOutcome.ContinueFlow(this)

        // Otherwise the next step in declared order goes in front of pending; after the last step
        // the flow completes.
        val nextStep = remainingSteps(activeStep).firstOrNull() ?: return finishEmpty()
        return FlowOutcome.ContinueFlow(copy(pending = listOf(nextStep.toFlowStep()) + pending))
    }

    private fun applyFailureAction(activeStep: FlowStep, target: LookupFailure): FlowOutcome {
        return when (target) {
            is LookupFailure.StepNotFound -> applyStepFailure(activeStep, target)
            is LookupFailure.WorkflowNotFound -> applyAbort(target)
        }
    }

    private fun applyStepFailure(activeStep: FlowStep, target: LookupFailure.StepNotFound): FlowOutcome.ContinueFlow {
        // An unknown stepId throws the lookup's contract exception.
        val targetStep = workflow.steps.firstOrNull { it.stepId == target.stepId } ?: throw target.toContractException()
        // Pending becomes the target alone; steps passed over on a forward jump join skipped.
        val skippedWork = skipped + stepsBetween(activeStep.step, targetStep)
        return FlowOutcome.ContinueFlow(copy(pending = listOf(targetStep.toFlowStep()), skipped = skippedWork))
    }

    /**
     * Pending is emptied so no step of this workflow follows the transfer.
     */
    private fun applyAbort(target: LookupFailure.WorkflowNotFound): FlowOutcome {
        return FlowOutcome.TransferToWorkflow(target, copy(pending = emptyList()))
    }

    private fun deferAbort(target: LookupFailure.WorkflowNotFound, nextStep: FlowStep): FlowOutcome {
        return FlowOutcome.RetryAfterWorkflow(target, nextStep, copy(pending = emptyList()))
    }

    /**
     * Queues the target marked deferred, then nextStep, dropping other pending work; when the
     * target continues, runNext returns to nextStep instead of the target's successor.
     */
    private fun recoverStep(target: LookupFailure.StepNotFound, nextStep: FlowStep): FlowOutcome.ContinueFlow {
        val targetStep = workflow.steps.firstOrNull { it.stepId == target.stepId } ?: throw target.toContractException()
        val deferredTarget = targetStep.toFlowStep(isDeferred = true)
        return FlowOutcome.ContinueFlow(copy(pending = listOf(deferredTarget, nextStep)))
    }

    private fun applyJump(activeStep: FlowStep, action: StepOutcome.Retry): FlowOutcome {
        // A retryLimit of zero completes the flow with pending emptied.
        if (action.retryLimit == 0) return finishEmpty()
        // The retry is the same step with action.action applied and an index one higher, so 2
        // becomes 3.
        val nextStep = FlowStep(workflow = workflow, step = activeStep.step.withAction(action.action), retryCount = activeStep.retryCount + 1)
        return when (val target = action.target) {
            // With no target, the retry joins the back of pending.
            null -> FlowOutcome.ContinueFlow(copy(pending = pending + nextStep))
            is LookupFailure.StepNotFound -> recoverStep(target, nextStep)
            is LookupFailure.WorkflowNotFound -> deferAbort(target, nextStep)
        }
    }

    private fun Step2.toFlowStep(isDeferred: Boolean = false): FlowStep {
        return FlowStep(workflow = workflow, step = this, isPartOfRetry = isDeferred)
    }

    private fun remainingSteps(activeStep: FlowStep): List<Step2> {
        val activeIndex = workflow.steps.indexOfFirst { it.stepId == activeStep.step.stepId }
        check(activeIndex >= 0) { "Step ${activeStep.step.stepId} does not belong to workflow ${workflow.workflowId}" }
        return workflow.steps.drop(activeIndex + 1)
    }

    private fun stepsBetween(activeStep: Step2, targetStep: Step2): List<FlowStep> {
        val activeIndex = workflow.steps.indexOfFirst { it.stepId == activeStep.stepId }
        val targetIndex = workflow.steps.indexOfFirst { it.stepId == targetStep.stepId }
        // Only a forward jump skips the steps in between
        if (activeIndex !in 0..<targetIndex) return emptyList()
        // With steps a, b, c, d, jumping from a to d yields b and c; backward jumps, self jumps
        // and an unknown active step yield none.
        return workflow.steps.subList(activeIndex + 1, targetIndex).map { it.toFlowStep() }
    }
}

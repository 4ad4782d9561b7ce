/*
 * Runs one step as a loop of attempts and turns them into a single StepCompleted outcome. The step
 * is retried in place only while the policy returns a retry aimed at this same step. ForkRun keeps
 * the original step and document fixed while the working step, the merged store and the attempt
 * list grow. Exceptions become StepOutcome2 values instead of escaping.
 */
package io.ralraro.arazzo.internal.execution2

import io.ralraro.arazzo.internal.execution.LookupFailure
import io.ralraro.arazzo.internal.execution.StepOutcome
import io.ralraro.arazzo.internal.execution.WorkflowDocument
import io.ralraro.arazzo.internal.workflow.OnFailureAction
import io.ralraro.core.Result
import io.ralraro.license.core.LicenseRateLimitExceededException

class ForkRunner(
    private val workflowRuntime: StepExecutor2,
    private val stepRunner: ExecutionPolicy
) {
    private data class ForkRun(
        val step: FlowStep,
        val source: FlowStep,
        val store: WorkflowDocument,
        val baseStore: WorkflowDocument,
        val attempts: List<ForkAttempt> = emptyList()
    ) {
        /**
         * Merges the attempt's updated store into the running one and records the attempt under
         * the step as it was for that try.
         */
        fun withAttempt(execution: StepExecution): ForkRun =
            copy(
                store = store.mergeWith(execution.updatedStore),
                attempts = attempts + ForkAttempt(step, execution)
            )
    }

    /**
     * A rate-limit rejection maps to LicenseRejected; every other throwable, including the error
     * raised in finish, maps to StepFailure, so callers always get an outcome.
     */
    fun run(step: FlowStep, document: WorkflowDocument): StepOutcome2 =
        try {
            runLoop(ForkRun(step = step, source = step, store = document, baseStore = document))
        } catch (e: LicenseRateLimitExceededException) {
            StepOutcome2.LicenseRejected(step)
        } catch (throwable: Throwable) {
            StepOutcome2.StepFailure(step, throwable)
        }

    private fun runLoop(forkRun: ForkRun): StepOutcome2.StepCompleted {
        var run = forkRun
        while (true) {
            workflowRuntime.beginStep(run.step.step)
            val execution = workflowRuntime.startStep(run.step.workflow, run.step.step, run.store)
            val next = run.withAttempt(execution)
            val outcome = stepRunner.instructionFor(execution.result)
            val retry = outcome as? StepOutcome.Retry
            // Stops on anything but a retry, or on a retry whose limit is zero or that points
            // elsewhere; the latest attempt is already recorded in next.
            if (retry == null || !shouldContinue(run.step, retry)) return finish(next, outcome)
            workflowRuntime.delay(retry.retryAfter)
            // The next pass uses the retry's action as its policy and index + 1 (index 0 becomes
            // 1), while the store keeps the merged updates.
            run = next.copy(step = advance(run.step, retry))
        }
    }

    // Only a plain continuation or a failed attempt may end an asynchronous step.
    private fun finish(run: ForkRun, outcome: StepOutcome): StepOutcome2.StepCompleted {
        // Never empty here, because runLoop records an attempt before calling finish.
        val last = run.attempts.last()
        if (outcome != StepOutcome.Continue && last.execution.result.result !is Result.Failure) {
            error("Asynchronous step ${last.step.step.stepId} produced control flow that must run synchronously")
        }
        return StepOutcome2.StepCompleted(run.source, run.baseStore, run.attempts, run.store)
    }

    private fun advance(step: FlowStep, retry: StepOutcome.Retry): FlowStep =
        step.copy(step = step.step.withAction(retry.action), retryCount = step.retryCount + 1)

    private fun shouldContinue(step: FlowStep, retry: StepOutcome.Retry): Boolean =
        retry.retryLimit > 0 && matchesStep(retry, step.step.stepId)

    /**
     * With a null target, an action with no stepId or workflowId retries the current step; a
     * StepNotFound target counts only when both it and the action name this step.
     */
    private fun matchesStep(retry: StepOutcome.Retry, stepId: String): Boolean {
        val action = retry.action as? OnFailureAction ?: return false
        if (!isLocalTarget(action, stepId)) return false
        return when (val target = retry.target) {
            null -> action.stepId == null
            is LookupFailure.WorkflowNotFound -> false
            is LookupFailure.StepNotFound -> target.stepId == stepId && action.stepId == stepId
        }
    }

    private fun isLocalTarget(action: OnFailureAction, stepId: String): Boolean =
        action.workflowId == null && (action.stepId == null || action.stepId == stepId)
}

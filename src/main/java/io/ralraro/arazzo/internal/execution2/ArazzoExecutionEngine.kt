/*
 * Runs an Arazzo workflow's steps, either eagerly through execute or lazily as JUnit dynamic tests
 * pulled from tests. Every method reads and replaces a single EngineState held in state, and most
 * of them first call syncState so that forks which have finished are folded in before any
 * decision. For each step, the engine joins its dependsOn forks, advances the cursor, and then
 * either forks the step in the background or runs it inline. After that it merges the returned
 * store, queues assertions, and applies the cursor's transition: skips, a context transfer or
 * workflow outputs. Whether a failure recovers or throws is left to ExecutionPolicy.
 */
package io.ralraro.arazzo.internal.execution2

import io.ralraro.arazzo.internal.execution.ArazzoStep
import io.ralraro.arazzo.internal.execution.ExecutionResult
import io.ralraro.arazzo.internal.execution.describeStep
import io.ralraro.arazzo.internal.execution.StepOutcome
import io.ralraro.arazzo.internal.execution.WorkflowDocument
import io.ralraro.arazzo.internal.workflow.Workflow
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.Utilities
import io.ralraro.license.core.LicenseRateLimitExceededException
import io.ralraro.test.ResultAssert
import org.junit.jupiter.api.DynamicTest
import org.opentest4j.TestAbortedException

class ArazzoExecutionEngine(
    document: WorkflowDocument,
    private val workflow: ArazzoStep,
    private val eventHandler: ExecutionPolicy,
    workflows: List<Workflow>,
    childWorkflows: List<Workflow>,
    private val runtime: StepExecutor2,
) {
    /**
     * Runs forked steps off the calling thread, using the same runtime and policy as inline steps.
     */
    private val stepExecutor = ForkRunner(runtime, eventHandler)
    private val dataResolver = StepEvaluator(workflow)
    private val stepPlanner = StepResolver(workflow, dataResolver)
    /**
     * The only mutable state in the engine; every change replaces the whole snapshot through copy
     * or a planner update.
     */
    private var state = EngineState(
        run = WorkflowCursor.build(childWorkflows, workflows),
        store = document,
    )

    /**
     * generateSequence with a next function can be iterated only once, and each pull changes
     * state, so the tests must be consumed exactly once.
     */
    val tests: Sequence<DynamicTest> get() = generateSequence(::nextDynamicTest)

    fun execute(workflowId: String): WorkflowOutcome {
        return try {
            while (!isFinished()) {
                runNextStep()
            }
            WorkflowOutcome.Completed(
                outputs = state.store.getWorkflowOutputs(workflowId),
                inputAssertions = state.inputAssertions,
            )
        } catch (error: Throwable) {
            // Pending forks are still drained on failure; a second error from draining is attached
            // as suppressed unless it is the same object.
            runCatching { awaitAsyncTests() }
                .exceptionOrNull()
                ?.takeIf { it !== error }
                ?.let(error::addSuppressed)
            WorkflowOutcome.Failed(error, state.inputAssertions)
        } finally {
            // Always runs, whether the workflow completes or fails.
            runtime.complete()
        }
    }

    /**
     * Yields at most one test per call, in a fixed order: queued input assertions first, then
     * skipped steps, then the next cursor step.
     */
    private fun nextDynamicTest(): DynamicTest? {
        syncState()
        nextAssertionTest()?.let { return it }
        nextSkippedTest()?.let { return it }

        if (isFinished()) return null

        val flowStep = state.run.firstStep() ?: return null
        if (flowStep.step.dependsOn != null) {
            val testName = testName(flowStep)
            when (val result = awaitDependencies(flowStep.step.dependsOn.orEmpty())) {
                StepResult.Succeeded -> {
                    logger.log("Async tests completed, continuing with test execution")
                }
                is StepResult.StepFailed -> {
                    reportSafely(
                        FailureFactory.createFailure(flowStep, "Async tests join failed: ${result.failureReport}", state.store),
                        testName,
                    )
                    // The failed step is advanced and the workflow ended before the throw, so the
                    // cursor does not hold a half-finished step; throwing here stops test
                    // generation.
                    advanceState(flowStep)
                    applyStatus(flowStep, StepOutcome.End)
                    awaitAsyncTests()
                    throw AssertionError("Async tests join failed: ${result.failureReport}")
                }
            }
        }

        // The cursor moves on while the test is generated, because JUnit runs the test body later,
        // after the next tests may already have been pulled.
        advanceState(flowStep)
        return dynamicTestFor(flowStep)
    }

    private fun dynamicTestFor(flowStep: FlowStep): DynamicTest {
        return DynamicTest.dynamicTest(testName(flowStep)) {
            // Forks may have finished between generating this test and running it.
            syncState()

            // A step that reports isCompleted is forked rather than run, and its test is aborted
            // because the real result arrives asynchronously.
            if (flowStep.step.isCompleted) {
                forkStep(flowStep)
                throw TestAbortedException("Forked ${testName(flowStep)}, Please check HTML Report for accurate results")
            }

            runStep(flowStep)
        }
    }

    private fun runStep(flowStep: FlowStep) {
        syncState()
        val testName = testName(flowStep)
        val execution = try {
            invokeStep(flowStep)
        } catch (error: LicenseRateLimitExceededException) {
            consoleLog(error)
            // A license limit is reported with the flag set to false, the cursor continues, and
            // only this test fails.
            reportSafely(FailureFactory.createFailureWithFlag(flowStep, "License limit exceeded", state.store, false), testName)
            applyStatus(flowStep, StepOutcome.Continue)
            throw AssertionError("License limit exceeded")
        } catch (error: Throwable) {
            // Any other error goes to the policy; on Recover the test body returns normally.
            return handleAction(eventHandler.failure(StepRunOutcome.Thrown(flowStep, error)))
        }

        recordOutcome(flowStep, execution, testName)
    }

    // Runs the step in the background and records it as a pending fork
    private fun forkStep(flowStep: FlowStep) {
        // The store is captured before the async call, so the fork sees the data as it was at fork
        // time and not later merges.
        val store = state.store
        val future = runtime.runAsync {
            stepExecutor.run(flowStep, store)
        }
        val running = StepOutcome3.Running(future)
        val key = flowStep.step.stepReference(flowStep.workflow.workflowId)
        state = state.copy(pendingForks = state.pendingForks + PendingFork(key, flowStep, running))
        // Continue lets the cursor move past the forked step without waiting for it.
        applyStatus(flowStep, StepOutcome.Continue)
        syncState()
    }

    private fun runNextStep() {
        syncState()
        if (isFinished()) return

        val flowStep = state.run.firstStep() ?: return
        val testName = testName(flowStep)

        // Unlike the dynamic-test path, dependencies are always joined here, with a missing
        // dependsOn passed as an empty list.
        when (val result = awaitDependencies(flowStep.step.dependsOn.orEmpty())) {
            StepResult.Succeeded -> Unit
            is StepResult.StepFailed -> {
                // Remaining forks are drained before the failure is thrown.
                awaitAsyncTests()
                failStep(
                    flowStep,
                    AssertionError("Async tests join failed before ${flowStep.step.stepId}: ${result.failureReport}"),
                )
            }
        }

        if (flowStep.step.isCompleted) {
            advanceState(flowStep)
            forkStep(flowStep)
            return
        }

        advanceState(flowStep)
        val execution = try {
            invokeStep(flowStep)
        } catch (error: Throwable) {
            // failStep returns Nothing, so the try expression is always a StepExecution.
            failStep(flowStep, error)
        }

        recordOutcome(flowStep, execution, testName)
    }

    private fun invokeStep(flowStep: FlowStep): StepExecution {
        // beginStep must precede startStep for the same step.
        runtime.beginStep(flowStep.step)
        return runtime.startStep(
            workflow = flowStep.workflow,
            step = flowStep.step,
            context = state.store,
        )
    }

    /**
     * The order matters: the store and assertions are updated before the transition, and the
     * policy may throw only after the cursor has moved.
     */
    private fun recordOutcome(flowStep: FlowStep, execution: StepExecution, testName: String) {
        reportOutput(execution, testName)
        val outcome = eventHandler.instructionFor(execution.result)
        applyStatus(flowStep, outcome)
        handleAction(eventHandler.failure(StepRunOutcome.StepResult(flowStep, execution.result, outcome)))
    }

    private fun reportOutput(execution: StepExecution, testName: String) {
        state = state.copy(store = state.store.mergeWith(execution.updatedStore))
        reportSafely(execution.result, testName)
        val assertion = dataResolver.evaluate(execution.result)
        // Order: the new evaluated assertion, then older queued ones, then this step's input
        // assertions bound to its result; for example, queue [A], evaluation E and step input [I]
        // give [E, A, I'].
        val assertions = buildList {
            addAll(listOfNotNull(assertion))
            addAll(state.inputAssertions)
            addAll(execution.inputAssertions.map { it.withExecutionResult(execution.result) })
        }
        state = state.copy(inputAssertions = assertions)
    }

    private fun applyStatus(flowStep: FlowStep, outcome: StepOutcome) {
        syncState()
        val transition = state.run.step(flowStep, outcome)
        // A finished workflow waits for all pending forks first
        val status = when (transition) {
            is Transition.WorkflowCompleted -> awaitAsyncTests()
            else -> StepResult.Succeeded
        }

        // The effect is applied before a join failure is handed to the policy, so the cursor is
        // updated even if the policy throws.
        applyEffect(transition)
        when (status) {
            StepResult.Succeeded -> Unit
            is StepResult.StepFailed -> handleAction(
                eventHandler.failure(
                    StepRunOutcome.Thrown(
                        flowStep,
                        AssertionError("Async tests join failed before ${flowStep.step.stepId}: ${status.failureReport}"),
                    ),
                ),
            )
        }
        // The delay comes after the cursor has taken the Retry transition.
        if (outcome is StepOutcome.Retry) {
            retryWait(flowStep, outcome)
        }
    }

    private fun applyEffect(transition: Transition) {
        when (transition) {
            is Transition.Changed -> {
                addSkipped(transition.state, transition.skipped)
            }

            is Transition.Transferred -> {
                // Forks belonging to the source workflow are resolved before its step context is
                // carried into the store.
                applyFilter(transition.source.workflowId)
                state = state.copy(store = runtime.resolveStepContext(transition.source, state.store))
                addSkipped(transition.state, transition.skipped)
            }

            is Transition.WorkflowCompleted -> {
                enterScope(transition.workflow)
                addSkipped(transition.state, transition.skipped)
            }
        }
    }

    private fun addSkipped(run: WorkflowCursor, skipped: List<FlowStep>) {
        // Replaces the cursor and appends, never replaces, the skipped steps.
        state = state.copy(run = run, skipped = state.skipped + skipped)
    }

    private fun enterScope(workflow: Workflow) {
        // The workflow's computed outputs are merged into the store first, so that
        // workflowOutputsMap reads them.
        val store = state.store.mergeWith(workflow.storeOutputs(state.store))
        val outputs = store.workflowOutputsMap(workflow.workflowId)
        state = state.copy(store = store)
        runtime.recordOutputs(workflow, outputs)
    }

    private fun retryWait(flowStep: FlowStep, retry: StepOutcome.Retry) {
        // A limit of zero only logs and does not wait; otherwise, for example, retryAfter 500
        // sleeps 500 ms before the cursor reruns the step.
        if (retry.retryLimit == 0) {
            consoleLog("Retry limit exceeded for ${flowStep.workflow.workflowId} - ${flowStep.step.stepId}")
            return
        }
        consoleLog("Waiting ${retry.retryAfter}ms before retrying step ${flowStep.step.stepId}")
        runtime.delay(retry.retryAfter)
    }

    private fun syncState() {
        applyTransitions(stepPlanner.resolveCompleted(state))
    }

    private fun awaitAsyncTests(): StepResult {
        return applyTransitions(stepPlanner.resolveAll(state))
    }

    private fun applyFilter(workflowId: String) {
        applyTransitions(stepPlanner.resolveByWorkflowId(state, workflowId))
    }

    private fun awaitDependencies(names: List<String>): StepResult {
        return applyTransitions(stepPlanner.resolveByNames(state, names))
    }

    /**
     * Applies the planner's updates in order, each replacing state entirely and logging its
     * effect, then returns the plan's overall outcome.
     */
    private fun applyTransitions(plan: ForkPlan): StepResult {
        plan.updates.forEach { update ->
            state = update.state
            logOutcome(update.effect)
        }
        return plan.outcome
    }

    private fun logOutcome(log: LogEvent) {
        when (log) {
            LogEvent.SilentLog -> Unit
            is LogEvent.ConsoleLog -> consoleLog(log.message)
            is LogEvent.DebugLog -> logger.debug(log.message)
            is LogEvent.ReportLog -> reportSafely(log.result, log.description)
        }
    }

    /**
     * Reporting errors are logged and swallowed, so a broken report never changes a step's result.
     */
    private fun reportSafely(result: ExecutionResult, testName: String) {
        try {
            runtime.report(result, testName)
        } catch (error: Throwable) {
            consoleLog("Failed to report $testName: ${Utilities.exceptionCauseMessage(error)}")
        }
    }

    private fun nextAssertionTest(): DynamicTest? {
        // Assertions are taken one per call from the head of the queue.
        val assertion = state.inputAssertions.firstOrNull() ?: return null
        state = state.copy(inputAssertions = state.inputAssertions.drop(1))
        return DynamicTest.dynamicTest(assertion.description) {
            // The report copies the assertion's own result into the execution result and marks it
            // as an input assertion; the test then passes or fails on that assertion result.
            reportSafely(assertion.executionResult.copy(result = assertion.result, isForInputAssert = true), assertion.description)
            ResultAssert.assertThat(assertion.result).isSuccess()
        }
    }

    private fun nextSkippedTest(): DynamicTest? {
        val flowStep = state.skipped.firstOrNull() ?: return null
        state = state.copy(skipped = state.skipped.drop(1))
        val testName = testName(flowStep)
        return DynamicTest.dynamicTest(testName) {
            val message = "Step ${flowStep.step.stepId} has been skipped"
            // The store read here is the one current when the test runs, not when it was
            // generated.
            reportSafely(FailureFactory.createFailureWithFlag(flowStep, message, state.store, false), testName)
            // A skipped step is shown as aborted, not as a failure.
            throw TestAbortedException(message)
        }
    }

    private fun isFinished(): Boolean = state.run.isDone

    private fun testName(flowStep: FlowStep): String {
        // The index distinguishes repeated runs of the same step ID.
        return io.ralraro.arazzo.internal.execution.describeStep(flowStep.workflow.workflowId, flowStep.step.stepId, workflow.sourcePath, flowStep.retryCount)
    }

    private fun failStep(flowStep: FlowStep, cause: Throwable): Nothing {
        // The message has the form workflowId.stepId: cause message.
        throw ContractException("${flowStep.workflow.workflowId}.${flowStep.step.stepId}: ${Utilities.exceptionCauseMessage(cause)}")
    }

    private fun handleAction(action: PolicyOutcome) {
        when (action) {
            // Recover continues silently; Throw rethrows the failure chosen by the policy.
            PolicyOutcome.Recover -> Unit
            is PolicyOutcome.Throw -> throw action.failure
        }
    }

    private fun advanceState(flowStep: FlowStep) {
        state = state.copy(run = state.run.advance(flowStep))
    }

}

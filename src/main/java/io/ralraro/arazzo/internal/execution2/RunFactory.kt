/*
 * Builds ArazzoExecutionEngine instances for running Arazzo workflows. Each engine gets a document
 * seeded from the step inputs, a WorkflowRunner and an ExecutionPolicy. createRun drives every
 * supplied workflow and turns step outcomes into assertion failures or aborted tests.
 * createStepRun, reached directly or through createRunFromDescriptor, runs one workflow and raises
 * a ContractException prefixed with workflowId.stepId. Both policies share classifyExecution to
 * pick the next-step instruction.
 */
package io.ralraro.arazzo.internal.execution2

import io.ralraro.arazzo.internal.execution.ArazzoStep
import io.ralraro.arazzo.internal.execution.ExecutionResult
import io.ralraro.arazzo.internal.execution.LicenseCheck
import io.ralraro.arazzo.internal.execution.Sleeper
import io.ralraro.arazzo.internal.execution.StepOutcome
import io.ralraro.arazzo.internal.execution.WorkflowDocument
import io.ralraro.arazzo.internal.execution.WorkflowListener2
import io.ralraro.arazzo.internal.report.ActionExecutionResult
import io.ralraro.arazzo.internal.workflow.Workflow
import io.ralraro.arazzo.internal.workflow.WorkflowReference
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.Value
import io.ralraro.test.ResultAssert
import org.opentest4j.TestAbortedException
import java.util.concurrent.ExecutorService

object RunFactory {

    fun createRun(
        step: ArazzoStep,
        workflows: List<Workflow>,
        sleeper: Sleeper,
        licenseCheck: LicenseCheck,
        executor: ExecutorService,
        listener: WorkflowListener2,
        onReport: (ExecutionResult, String) -> Unit
    ): ArazzoExecutionEngine {
        // Entries are folded in map order, each withInputs call building on the document returned
        // by the previous one.
        val initialDocument = step.inputs.entries.fold(WorkflowDocument()) { document, (key, value) ->
            document.withInputs(key, value)
        }

        val runner = WorkflowRunner(
            settings = step,
            sleeper = sleeper,
            protocolGate = licenseCheck,
            executor = executor,
            reporter = ResultReporter(onReport),
            listener = listener
        )

        // In this policy a failed result surfaces through ResultAssert, and a Retry instruction
        // aborts the test instead of failing it.
        val policy = ExecutionPolicy(
            failure = { outcome -> evaluateStep(outcome) },
            instructionFor = { execution -> classifyExecution(execution) },
        )

        // The same list is passed as allWorkflows and workflowsToProcess, so every supplied
        // workflow is run.
        return ArazzoExecutionEngine(
            document = initialDocument,
            workflow = step,
            eventHandler = policy,
            workflows = workflows,
            childWorkflows = workflows,
            runtime = runner,
        )
    }

    fun createRunFromDescriptor(
        workflowRef: WorkflowReference,
        inputs: Map<String, Value>,
        sleeper: Sleeper,
        licenseCheck: LicenseCheck,
        executor: ExecutorService,
        step: ArazzoStep? = null
    ): ArazzoExecutionEngine {
        val workflowId = workflowRef.workflowId
        return createStepRun(
            sleeper = sleeper,
            workflowId = workflowId,
            workflows = workflowRef.document.workflows.map(Workflow::withStepDefaults),
            workflow = workflowRef.workflow.withStepDefaults(),
            inputs = inputs,
            step = step,
            licenseCheck = licenseCheck,
            executor = executor,
        )
    }

    fun createStepRun(
        sleeper: Sleeper,
        workflowId: String,
        workflow: Workflow,
        licenseCheck: LicenseCheck,
        executor: ExecutorService,
        inputs: Map<String, Value>,
        workflows: List<Workflow>,
        step: ArazzoStep? = null
    ): ArazzoExecutionEngine {
        // Without an explicit step, a synthetic one uses the workflow id as both its step id and
        // its only input key, e.g. workflowId "checkout" yields inputs {"checkout" -> inputs}.
        val actualStep = step ?: ArazzoStep(
            name = workflowId,
            workflowToValues = mapOf(workflowId to inputs)
        )

        val initialDocument = actualStep.inputs.entries.fold(WorkflowDocument()) { document, (key, value) ->
            document.withInputs(key, value)
        }

        val runner = WorkflowRunner(
            settings = actualStep,
            sleeper = sleeper,
            protocolGate = licenseCheck,
            executor = executor
        )

        val policy = ExecutionPolicy(
            failure = ::toFailureAction,
            instructionFor = ::classifyExecution,
        )

        // Only the chosen workflow is processed, while the full list is still passed as
        // allWorkflows.
        return ArazzoExecutionEngine(
            document = initialDocument,
            workflow = actualStep,
            eventHandler = policy,
            workflows = workflows,
            childWorkflows = listOf(workflow),
            runtime = runner,
        )
    }

    // An explicit instruction from any action wins; otherwise the overall result decides.
    private fun classifyExecution(executionResult: ExecutionResult): StepOutcome {
        // Action results are scanned in order and the first non-null instruction wins, e.g.
        // instructions [null, Goto, End] yield Goto.
        val actualResult = executionResult.actionResults.firstNotNullOfOrNull(ActionExecutionResult::instruction)
        if(actualResult != null) return actualResult
        return when (executionResult.result) {
            is Result.Failure -> StepOutcome.End
            is Result.Success -> StepOutcome.Continue
        }
    }

    /**
     * A thrown failure is rethrown as is, and a Retry instruction becomes a TestAbortedException
     * naming the step. Any other instruction requires a successful result.
     */
    private fun evaluateStep(outcome: StepRunOutcome): PolicyOutcome {
        return when (outcome) {
            is StepRunOutcome.Thrown -> PolicyOutcome.Throw(outcome.failure)
            is StepRunOutcome.StepResult -> {
                when (outcome.instruction) {
                    is StepOutcome.Retry -> PolicyOutcome.Throw(TestAbortedException("Step ${outcome.step.step.stepId} will be retried"))
                    else -> {
                        // A failed result throws here, so the function never returns normally for
                        // a failure and Recover is reached only on success.
                        ResultAssert.assertThat(outcome.result.result).isSuccess()
                        PolicyOutcome.Recover
                    }
                }
            }
        }
    }

    /**
     * Thrown failures are wrapped with a workflowId.stepId prefix and the cause's message, while
     * step results go to decideOutcome.
     */
    private fun toFailureAction(outcome: StepRunOutcome): PolicyOutcome {
        return when (outcome) {
            is StepRunOutcome.StepResult -> decideOutcome(outcome)
            is StepRunOutcome.Thrown -> {
                PolicyOutcome.Throw(
                    ContractException(
                        "${outcome.step.workflow.workflowId}.${outcome.step.step.stepId}: ${exceptionCauseMessage(outcome.failure)}"
                    )
                )
            }
        }
    }

    /**
     * Success always recovers. A failure recovers only under a Retry or Goto instruction, and
     * under Continue or End it throws a ContractException.
     */
    private fun decideOutcome(
        outcome: StepRunOutcome.StepResult
    ): PolicyOutcome {
        val execution = outcome.result
        if (execution.result is Result.Success) {
            return PolicyOutcome.Recover
        }

        return when (outcome.instruction) {
            is StepOutcome.Retry, is StepOutcome.Goto -> PolicyOutcome.Recover

            StepOutcome.Continue, StepOutcome.End -> {
                PolicyOutcome.Throw(
                    buildStepException(
                        step = outcome.step,
                        executionResult = outcome.result,
                        cause = AssertionError(outcome.result.result.reportString())
                    )
                )
            }
        }
    }

    /**
     * The message has one line for the failure report, or the cause's message when the result
     * succeeded. It is followed by one line per unsatisfied criterion condition, all after the
     * workflowId.stepId prefix.
     */
    private fun buildStepException(
        step: FlowStep,
        executionResult: ExecutionResult,
        cause: Throwable
    ): ContractException {
        val messages = mutableListOf<String>()

        val actionFailure = executionResult.result.takeUnless { it.isSuccess() }
        messages += actionFailure?.reportString() ?: exceptionCauseMessage(cause)

        executionResult.criteriaResults
            .filterNot { it.satisfied }
            .mapTo(messages) { it.criteria.condition }

        val details = messages.joinToString("\n")
        return ContractException("${step.workflow.workflowId}.${step.step.stepId}: $details")
    }
}

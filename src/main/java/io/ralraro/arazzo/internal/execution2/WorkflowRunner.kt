/*
 * Implements the execution environment by delegating each hook. Step work goes to a StepExecutor,
 * waits go to the sleeper, reports go to the reporter, and completed outputs go to the listener.
 * Async blocks run on the supplied executor. Call steps recurse through runWorkflow, which builds
 * a fresh run for the referenced workflow.
 */
package io.ralraro.arazzo.internal.execution2

import io.ralraro.arazzo.internal.execution.ArazzoStep
import io.ralraro.arazzo.internal.execution.ExecutionResult
import io.ralraro.arazzo.internal.execution.LicenseCheck
import io.ralraro.arazzo.internal.execution.Sleeper
import io.ralraro.arazzo.internal.execution.WorkflowDocument
import io.ralraro.arazzo.internal.execution.WorkflowListener2
import io.ralraro.arazzo.internal.workflow.Step2
import io.ralraro.arazzo.internal.workflow.Workflow
import io.ralraro.arazzo.internal.workflow.WorkflowReference
import io.ralraro.core.value.Value
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class WorkflowRunner(
    settings: ArazzoStep,
    private val sleeper: Sleeper,
    private val protocolGate: LicenseCheck,
    private val executor: ExecutorService,
    private val reporter: ResultReporter = ResultReporter { _, _ -> },
    private val listener: WorkflowListener2 = WorkflowListener2.noOpListener
) : StepExecutor2 {
    // The method reference converts to the WorkflowInvoker fun interface, so each call step
    // re-enters this class.
    private val stepExecutor = StepExecutor(settings, protocolGate, ::runWorkflow)

    override fun beginStep(step: Step2) =
        stepExecutor.enforceProtocol(step)

    override fun startStep(workflow: Workflow, step: Step2, context: WorkflowDocument): StepExecution =
        stepExecutor.executeStep(workflow, step, context)

    override fun delay(millis: Long) = sleeper.sleep(millis)

    override fun report(result: ExecutionResult, description: String) =
        reporter.report(result, description)

    override fun recordOutputs(workflow: Workflow, outputs: Map<String, Any?>) =
        listener.onWorkflowComplete(workflow, outputs)

    // Stores the workflow's outputs from the context and merges them back into that same context.
    override fun resolveStepContext(workflow: Workflow, context: WorkflowDocument): WorkflowDocument =
        workflow.storeOutputs(context).let(context::mergeWith)

    override fun runAsync(block: () -> StepOutcome2): CompletableFuture<StepOutcome2> =
        CompletableFuture.supplyAsync({ block() }, executor)

    override fun complete() {
        // Interrupts running tasks and drops queued ones, so any later runAsync is rejected by the
        // executor.
        executor.shutdownNow()
    }

    private fun runWorkflow(reference: WorkflowReference, inputs: Map<String, Value>, context: ArazzoStep): WorkflowOutcome {
        // Each nested run gets its own cached pool instead of sharing this runner's executor.
        val service = Executors.newCachedThreadPool()
        // Runs the referenced workflow by its id, passing the callee settings built by
        // StepExecutor.
        return RunFactory.createRunFromDescriptor(
            workflowRef = reference,
            inputs = inputs,
            sleeper = sleeper,
            licenseCheck = protocolGate,
            executor = service,
            step = context
        ).execute(reference.workflowId)
    }
}

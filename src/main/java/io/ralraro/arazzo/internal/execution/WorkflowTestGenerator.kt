/*
 * Builds a lazy stream of JUnit dynamic tests, with one group per input context read from a JSON
 * inputs file. Defaults are applied to the workflows once. Each context then gets a TestRunner
 * launched through one shared executor scope, and closing the stream closes that scope.
 */
package io.ralraro.arazzo.internal.execution

import io.ralraro.arazzo.internal.workflow.Workflow
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.stream.Stream
import kotlin.streams.asStream
import org.junit.jupiter.api.DynamicTest

class WorkflowTestGenerator(
    fileWithInputs: File,
    private val workflows: List<Workflow>,
    private val executorServiceProvider: () -> ExecutorService = { Executors.newCachedThreadPool() }
) {
    // The file must be a regular file with a json extension; otherwise an IllegalArgumentException
    // is thrown.
    private val inputs = WorkflowInputs(fileWithInputs).also {
        require(fileWithInputs.isFile) { "Inputs file must be a file" }
        require(fileWithInputs.extension == "json") { "Inputs file must be a json file" }
    }

    // Callers must close the returned stream to release the executor. reportStep gets the
    // context's step, each result and its debug log.
    fun generateTests(
        reportStep: (ArazzoStep, ExecutionResult, debugLog: String) -> Unit,
        workflowListener: WorkflowListener = WorkflowListener.noOp(),
    ): Stream<DynamicTest> {
        val executor = ExecutorScope(executorServiceProvider)
        // Step defaults are applied once, and the result is shared by every runner.
        val preProcessedWorkflows = workflows.map { it.withStepDefaults() }
        // Contexts are looked up by workflow id. Each context is launched on the executor, and its
        // tests are produced as the stream is consumed.
        return inputs.contextsForWorkflows(workflows.map { it.workflowId }).flatMap { step ->
            executor.launch { newWorkflowExecution(step, preProcessedWorkflows, workflowListener, it) }.runTests { r, s -> reportStep(step, r, s) }
        }.asStream().onClose { executor.close() }
    }

    // The caller's listener also expects the step, so this binds the current step into a
    // WorkflowListener2 for the runner.
    private fun newWorkflowExecution(
        step: ArazzoStep,
        preProcessedWorkflows: List<Workflow>,
        workflowListener: WorkflowListener,
        executor: ExecutorService,
    ) = TestRunner(step, workflows = preProcessedWorkflows, executor = executor, hooks = WorkflowListener2 { w, o -> workflowListener.onWorkflowComplete(step, w, o) })
}

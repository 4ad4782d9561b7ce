/*
 * Lists what a step runner relies on: beginning and starting steps against a context document,
 * running a StepOutcome2 computation as a CompletableFuture, pausing for whole seconds, reporting
 * results, recording a workflow's outputs, resolving a step's context and completing.
 */
package io.ralraro.arazzo.internal.execution2

import io.ralraro.arazzo.internal.execution.ExecutionResult
import io.ralraro.arazzo.internal.execution.WorkflowDocument
import io.ralraro.arazzo.internal.workflow.Step2
import io.ralraro.arazzo.internal.workflow.Workflow
import java.util.concurrent.CompletableFuture

interface StepExecutor2 {
    fun beginStep(step: Step2)
    fun startStep(workflow: Workflow, step: Step2, context: WorkflowDocument): StepExecution
    fun runAsync(operation: () -> StepOutcome2): CompletableFuture<StepOutcome2>
    fun delay(seconds: Long)
    fun report(result: ExecutionResult, description: String)
    fun recordOutputs(step: Workflow, result: Map<String, Any?>)
    fun resolveStepContext(step: Workflow, context: WorkflowDocument): WorkflowDocument
    fun complete()
}

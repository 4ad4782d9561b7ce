/*
 * Private state carrying the context, nested workflow examples and operation example batches, with
 * both lists empty by default.
 */
package io.ralraro.arazzo.internal.examples

import io.ralraro.arazzo.internal.workflow.Step2

private data class WorkflowProgress(
    val context: ExtendedContext,
    val nestedExamples: List<WorkflowPartialExample> = emptyList(),
    val operationExamples: List<ExampleBatch<Step2>> = emptyList()
)

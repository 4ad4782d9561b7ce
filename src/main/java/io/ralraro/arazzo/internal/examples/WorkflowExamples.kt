/*
 * Example sets for a workflow, holding either batches for its own steps or nested workflow
 * examples, each paired with an ExtendedContext.
 */
package io.ralraro.arazzo.internal.examples

import io.ralraro.arazzo.internal.workflow.Step2

sealed interface WorkflowExamples {
    val context: ExtendedContext

    data class CurrentWorkflowExamples(
        override val context: ExtendedContext,
        val examples: List<ExampleBatch<Step2>>
    ) : WorkflowExamples

    data class NestedWorkflowExamples(
        override val context: ExtendedContext,
        val examples: List<WorkflowPartialExample>
    ) : WorkflowExamples
}

/*
 * Holds the context together with the partial examples produced so far for workflows.
 */
package io.ralraro.arazzo.internal.examples

data class WorkflowExampleGeneration(
    val context: ExtendedContext,
    val examples: List<WorkflowPartialExample>
)

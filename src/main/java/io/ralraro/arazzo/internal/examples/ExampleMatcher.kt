/*
 * Names the mock examples generated for a workflow step and tells them apart: an example of step s
 * of workflow w for input context c is named "w.s.c". Arazzo ids hold no dots, so the prefix names
 * the step alone. An exchange answered without an example (a null name) belongs to any step.
 */
package io.ralraro.arazzo.internal.examples

object ExampleMatcher {
    fun exampleName(workflowId: String, stepId: String, contextName: String): String = "$workflowId.$stepId.$contextName"

    fun matches(exampleName: String?, workflowId: String, stepId: String): Boolean =
        exampleName == null || exampleName.startsWith("$workflowId.$stepId.")

    // The input context an example of this step was generated for; null for any other example.
    fun resolveExampleName(exampleName: String?, workflowId: String, stepId: String): String? =
        exampleName?.takeIf { it.startsWith("$workflowId.$stepId.") }?.removePrefix("$workflowId.$stepId.")
}

/*
 * Builds a human-readable label for one workflow step, adding a retry marker only when the step is
 * a retry.
 */
package io.ralraro.arazzo.internal.execution

fun describeStep(workflowId: String, stepId: String, scenarioName: String, retryCount: Int): String {
    val description = "Step '$stepId' in workflow '$workflowId' for scenario '$scenarioName'"
    // Zero or negative counts return the base text unchanged; a retryCount of 2 appends "[Retry
    // 2]".
    return if (retryCount > 0) "$description [Retry $retryCount]" else description
}

/*
 * Identifies a workflow by spec path and workflow id, and two keys are equal only when both
 * strings match.
 */
package io.ralraro.arazzo.internal.report

internal data class WorkflowOutputWorkflowKey(
    val specPath: String,
    val workflowId: String
)

/*
 * Identifies a workflow by spec id plus workflow id, compared by value.
 */
package io.ralraro.arazzo.internal.report

internal data class ArazzoSpecWorkflowKey(
    val specId: String,
    val workflowId: String,
)

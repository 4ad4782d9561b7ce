/*
 * Identifies a step by its spec, workflow and step ids, compared by value.
 */
package io.ralraro.arazzo.internal.report

internal data class ArazzoSpecWorkflowStepKey(
    val specId: String,
    val workflowId: String,
    val stepId: String,
)

/*
 * One table row for a workflow step's result and counts, which toMap flattens, converting nested
 * values to maps.
 */
package io.ralraro.arazzo.internal.html

import io.ralraro.arazzo.internal.execution.RunStatus

data class ArazzoHtmlRow(
    val specId: String,
    val coverage: Int,
    val workflow: String,
    val step: String,
    val result: RunStatus,
    val showWorkflow: Boolean,
    val counts: RowCounts,
    val workflowRowSpan: Int,
) {
    /**
     * The status is given only through its label, wrapped under a value key.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "specId" to specId,
        "coverage" to coverage,
        "workflow" to workflow,
        "step" to step,
        "result" to mapOf("value" to result.label),
        "showWorkflow" to showWorkflow,
        "counts" to counts.toMap(),
        "workflowRowSpan" to workflowRowSpan,
    )
}

/*
 * Locates a diagram node by level, workflow, optional step and action.
 */
package io.ralraro.arazzo.internal.html

data class ArazzoHtmlDiagramNode(
    val level: String,
    val workflow: String,
    val step: String? = null,
    val action: String? = null,
) {
    /**
     * A missing step or action is kept as a null-valued entry, not left out.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "level" to level,
        "workflow" to workflow,
        "step" to step,
        "action" to action,
    )
}

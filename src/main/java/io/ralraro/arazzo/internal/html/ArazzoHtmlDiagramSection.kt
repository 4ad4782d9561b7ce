/*
 * Groups one spec's diagrams and node lookup, which toMap turns into nested plain maps and lists.
 */
package io.ralraro.arazzo.internal.html

data class ArazzoHtmlDiagramSection(
    val specId: String,
    val specTitle: String,
    val specKey: String,
    val diagrams: List<ArazzoHtmlDiagram>,
    val nodeLookup: Map<String, ArazzoHtmlDiagramNode>,
) {
    /**
     * The nodeLookup keys pass through unchanged, and only their values are converted.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "specId" to specId,
        "specKey" to specKey,
        "specTitle" to specTitle,
        "diagrams" to diagrams.map(ArazzoHtmlDiagram::toMap),
        "nodeLookup" to nodeLookup.mapValues { (_, value) -> value.toMap() },
    )
}

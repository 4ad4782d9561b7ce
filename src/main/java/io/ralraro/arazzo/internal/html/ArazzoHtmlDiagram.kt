/*
 * Holds one Mermaid diagram with its key, DOM id and display name, flattened by toMap into a
 * string-keyed map.
 */
package io.ralraro.arazzo.internal.html

data class ArazzoHtmlDiagram(
    val key: String,
    val domId: String,
    val mermaid: String,
    val displayName: String,
) {
    fun toMap(): Map<String, Any> = mapOf(
        "key" to key,
        "displayName" to displayName,
        "domId" to domId,
        "mermaid" to mermaid,
    )
}

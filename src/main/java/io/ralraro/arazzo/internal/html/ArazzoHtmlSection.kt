/*
 * Holds one spec's section of the HTML report and flattens it, rows included, into a string-keyed
 * map.
 */
package io.ralraro.arazzo.internal.html

data class ArazzoHtmlSection(
    val specId: String,
    val specTitle: String,
    val specKey: String,
    val tableRows: List<ArazzoHtmlRow>
) {
    /**
     * Each row goes through its own toMap, so the rows come out as maps, not row objects.
     */
    fun toMap(): Map<String, Any> {
        return mapOf(
            "specId" to this.specId,
            "specKey" to this.specKey,
            "specTitle" to this.specTitle,
            "tableRows" to this.tableRows.map { it.toMap() }
        )
    }
}

/*
 * Gathers every value the HTML report template needs into one object and turns it into a single
 * map for rendering. Nested objects and each element of the lists are converted through their own
 * toMap calls, while strings and the multiSpec flag go in unchanged.
 */
package io.ralraro.arazzo.internal.html

data class TemplateVariables(
    val report: Report,
    val result: Result2,
    val statistics: Statistics,
    val successCriteria: SuccessCriteria2,
    val systemsUnderTest: List<SystemUnderTest>,
    val multiSpec: Boolean,
    val tableSections: List<ArazzoHtmlSection>,
    val tableRows: List<ArazzoHtmlRow>,
    val sources: List<ContractSource>,
    val totalTimeInWords: String,
    val generatedOn: String,
    val version: String,
    val jsonTestData: String,
    val diagramSections: List<ArazzoHtmlDiagramSection>,
    val jsonDiagramData: String
) {
    /**
     * Each key equals its property's name, so renaming a key changes the name the template must
     * look up; mapped lists keep their original order.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "report" to report.toMap(),
        "result" to result.toMap(),
        "statistics" to statistics.toMap(),
        "successCriteria" to successCriteria.toMap(),
        "systemsUnderTest" to systemsUnderTest.map { it.toMap() },
        "multiSpec" to multiSpec,
        "tableSections" to tableSections.map { it.toMap() },
        "tableRows" to tableRows.map { it.toMap() },
        "sources" to sources.map { it.toMap() },
        "totalTimeInWords" to totalTimeInWords,
        "generatedOn" to generatedOn,
        "version" to version,
        "jsonTestData" to jsonTestData,
        "diagramSections" to diagramSections.map { it.toMap() },
        "jsonDiagramData" to jsonDiagramData
    )
}

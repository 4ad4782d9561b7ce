/*
 * Writes the HTML report of a test run: one index.html in the configured directory, holding the
 * run's verdict and statistics, a results table per specification, the systems under test, the
 * sources, a Mermaid flowchart per specification and the step records as JSON. The page is built
 * from TemplateVariables.toMap(), so it shows exactly what the template variables carry; the
 * stylesheets, script and art it links are copied beside it into assets/.
 */
package io.ralraro.arazzo.internal.html

import io.ralraro.arazzo.internal.report.ArazzoTestResultRecord
import io.ralraro.arazzo.internal.report.MermaidGenerator
import io.ralraro.arazzo.internal.report.runStatus
import io.ralraro.core.SourceProvider
import io.ralraro.reporter.model.TestResult
import io.ralraro.reporter.parsing.jacksonJsonMapper
import java.io.File
import java.time.Instant
import kotlin.math.roundToInt

/**
 * Derives the run's counts, step coverage and threshold from the input and builds one results
 * table section per source of coverage rows and one diagram section per workflow spec that has
 * workflows. It packs everything into TemplateVariables and passes its toMap() result to
 * renderPage. renderPage reads that nested map back by string keys with unchecked casts, so the
 * keys and shapes toMap produces must match what renderPage looks up. rowCounts tallies records by
 * TestResult and counts NotCovered as skipped.
 */
internal fun writeHtmlReport(input: ArazzoHtmlReportInput): File {
    val data = input.reportInput
    val configuration = input.htmlReportConfiguration
    val statistics = data.paths
    // These overall counts include input-assert records; only the per-row counts below leave them
    // out.
    val counts = data.operations.rowCounts()
    // Coverage is the rounded share of steps not missed, and it is 0 when there are no steps,
    // which avoids a division by zero. For example, 7 steps with 2 missed gives 5 * 100 / 7 =
    // 71.43, which rounds to 71.
    val coverage = if (statistics.totalStepsCount == 0) 0
        else ((statistics.totalStepsCount - statistics.missedStepsCount) * 100.0 / statistics.totalStepsCount).roundToInt()
    val criteria = input.ralraroConfig.report?.successCriteria
    // With no success criteria configured, the threshold is 0, so any coverage of 0 or more counts
    // as met.
    val threshold = criteria?.minThresholdPercentage ?: 0
    // groupBy keeps the order in which sources first appear. The title falls back to the spec id
    // when no workflow has that id or it has no display name.
    val sections = data.coverageRows.groupBy { it.source }.map { (specId, rows) ->
        val title = data.workflows.firstOrNull { it.specId == specId }?.specDisplayName ?: specId
        ArazzoHtmlSection(specId, title, MermaidGenerator.idOf(specId), rows.map { row ->
            val records = data.operations.filter { it.specId == specId && it.workflow == row.workflow && it.step == row.step && !it.isForInputAssert }
            // A row's records share its spec, workflow and step and exclude input-assert records.
            // Their runStatus becomes the row's result, and their tallies become the row's counts.
            ArazzoHtmlRow(specId, row.coveragePercentage, row.workflow, row.step, records.runStatus(), row.covered, records.rowCounts(), row.stepCount)
        })
    }
    // Specs whose feature has no workflows get no diagram section.
    val diagrams = data.workflows.filter { it.feature.steps.isNotEmpty() }.map { spec ->
        val key = MermaidGenerator.idOf(spec.specId)
        // The generator receives every operation record, not just this spec's.
        val mermaid = MermaidGenerator(workflowId = spec.specId, document = spec.feature, stepResults = data.operations).render()
        // nodeLookup maps each Mermaid id back to its workflow, step or onSuccess/onFailure
        // action, using the same idOf, idOfPair and idOfTriple as the generator. If two entries
        // share an id, toMap keeps the last.
        ArazzoHtmlDiagramSection(
            specId = spec.specId,
            specTitle = spec.specDisplayName ?: spec.specId,
            specKey = key,
            diagrams = listOf(ArazzoHtmlDiagram(key, "diagram_$key", mermaid, spec.specDisplayName ?: spec.specId)),
            nodeLookup = spec.feature.steps.flatMap { workflow ->
                listOf(MermaidGenerator.idOf(workflow.workflowId) to ArazzoHtmlDiagramNode("workflow", workflow.workflowId)) +
                    workflow.steps.flatMap { step ->
                        listOf(MermaidGenerator.idOfPair(workflow.workflowId, step.stepId) to ArazzoHtmlDiagramNode("step", workflow.workflowId, step.stepId)) +
                            (step.onSuccess + step.onFailure).map { action ->
                                MermaidGenerator.idOfTriple(workflow.workflowId, step.stepId, action.name) to ArazzoHtmlDiagramNode("action", workflow.workflowId, step.stepId, action.name)
                            }
                    }
            }.toMap(),
        )
    }
    val mapper = jacksonJsonMapper()
    // The run passes only when no record failed or errored, so skipped records do not fail it. The
    // duration is endTime minus startTime, in milliseconds.
    val variables = TemplateVariables(
        report = Report(configuration.title, configuration.logo, configuration.logoAltText, configuration.heading),
        result = Result2(passed = counts.failed == 0 && counts.error == 0, counts = counts),
        statistics = Statistics(
            statistics.totalStepsCount, statistics.missedStepsCount, statistics.totalWorkflows,
            statistics.missedWorkflowsCount, statistics.partiallyMissedWorkflowsCount, coverage, data.endTime - data.startTime
        ),
        successCriteria = SuccessCriteria2(threshold, criteria?.enforce ?: false, coverage >= threshold),
        systemsUnderTest = data.apiInformation.map { SystemUnderTest(it.apiName, it.protocol, it.source, it.baseUrl.orEmpty()) },
        multiSpec = data.workflows.size > 1,
        tableSections = sections,
        tableRows = sections.flatMap { it.tableRows },
        sources = listOf(ContractSource(data.workflows.map { it.specId }, emptyList(), SourceProvider("filesystem"), File(".").canonicalPath)),
        totalTimeInWords = formatDuration(data.endTime - data.startTime),
        generatedOn = Instant.ofEpochMilli(data.endTime).toString(),
        version = input.ralraroVersion,
        jsonTestData = mapper.writeValueAsString(data.operations),
        diagramSections = diagrams,
        jsonDiagramData = mapper.writeValueAsString(diagrams.map { it.toMap() }),
    )
    // mkdirs creates the output directory if it is missing, and writeText replaces any earlier
    // index.html.
    val file = File(configuration.outDir).apply { mkdirs() }.resolve("index.html")
    file.writeText(renderPage(variables.toMap()))
    // The page links assets/ relative to itself, so the assets are copied into the same directory.
    copyReportAssets(configuration.outDir)
    return file
}

/**
 * A record with any other TestResult is counted in none of the four fields.
 */
private fun List<ArazzoTestResultRecord>.rowCounts(): RowCounts = RowCounts(
    success = count { it.testResult == TestResult.Success },
    failed = count { it.testResult == TestResult.Failed },
    error = count { it.testResult == TestResult.Error },
    skipped = count { it.testResult == TestResult.NotCovered },
)

@Suppress("UNCHECKED_CAST")
private fun renderPage(vars: Map<String, Any>): String {
    // The ampersand is replaced first so that the entities added afterwards are not escaped twice.
    // A null value renders as "null".
    fun Any?.esc(): String = toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    // A missing key or a value of another shape makes the rendering throw, either here or when the
    // result is used.
    fun Any?.map(): Map<String, Any?> = this as Map<String, Any?>
    fun Any?.list(): List<Map<String, Any?>> = this as List<Map<String, Any?>>
    val report = vars["report"].map()
    val result = vars["result"].map()
    val statistics = vars["statistics"].map()
    val criteria = vars["successCriteria"].map()
    return buildString {
        appendLine("<!DOCTYPE html>")
        appendLine("<html><head><meta charset=\"utf-8\"><title>${report["title"].esc()}</title><link rel=\"stylesheet\" href=\"assets/styles.css\"></head><body>")
        appendLine("<header><img src=\"${report["logo"].esc()}\" alt=\"${report["logoAltText"].esc()}\"><h1>${report["heading"].esc()}</h1></header>")
        appendLine("<section id=\"summary\"><h2>Result: ${result["value"].esc()}</h2><ul>")
        // Every entry of the counts map gets its own list item, in the map's order.
        result["counts"].map().forEach { (name, count) -> appendLine("<li>${name.esc()}: ${count.esc()}</li>") }
        statistics.forEach { (name, value) -> appendLine("<li>${name.esc()}: ${value.esc()}</li>") }
        appendLine("<li>coverage threshold: ${criteria["minThresholdPercentage"].esc()}% (enforced: ${criteria["enforce"].esc()}, met: ${criteria["met"].esc()})</li>")
        appendLine("<li>time: ${vars["totalTimeInWords"].esc()}, generated on ${vars["generatedOn"].esc()}, version ${vars["version"].esc()}</li></ul></section>")
        vars["tableSections"].list().forEach { section ->
            appendLine("<section class=\"spec\" id=\"${section["specKey"].esc()}\"><h2>${section["specTitle"].esc()}</h2>")
            appendLine("<table><thead><tr><th>Coverage</th><th>Workflow</th><th>Step</th><th>Result</th><th>Success</th><th>Failed</th><th>Error</th><th>Skipped</th></tr></thead><tbody>")
            section["tableRows"].list().forEach { row ->
                val counts = row["counts"].map()
                append("<tr>")
                // The coverage and workflow cells span workflowRowSpan rows. Rows without
                // showWorkflow omit these cells, so the header's columns stay aligned.
                if (row["showWorkflow"] == true) {
                    append("<td rowspan=\"${row["workflowRowSpan"].esc()}\">${row["coverage"].esc()}%</td><td rowspan=\"${row["workflowRowSpan"].esc()}\">${row["workflow"].esc()}</td>")
                }
                append("<td>${row["step"].esc()}</td><td class=\"result\">${row["result"].map()["value"].esc()}</td>")
                // These keys follow the order of the table header's last four columns.
                append(listOf("success", "failed", "error", "skipped").joinToString("") { "<td>${counts[it].esc()}</td>" })
                appendLine("</tr>")
            }
            appendLine("</tbody></table></section>")
        }
        appendLine("<section id=\"systems\"><h2>Systems under test</h2><ul>")
        vars["systemsUnderTest"].list().forEach { appendLine("<li>${it["name"].esc()} (${it["protocol"].esc()}) ${it["url"].esc()} from ${it["source"].esc()}</li>") }
        appendLine("</ul><h2>Sources</h2><ul>")
        // Only testSpecFiles are listed, each tagged with the provider's name.
        vars["sources"].list().forEach { source ->
            (source["testSpecFiles"] as List<*>).forEach { appendLine("<li>${it.esc()} (${source["provider"].map()["name"].esc()})</li>") }
        }
        appendLine("</ul></section>")
        vars["diagramSections"].list().forEach { section ->
            section["diagrams"].list().forEach { diagram ->
                appendLine("<section class=\"diagram\"><h2>${diagram["displayName"].esc()}</h2><pre class=\"mermaid\" id=\"${diagram["domId"].esc()}\">${diagram["mermaid"].esc()}</pre></section>")
            }
        }
        // The JSON is not HTML-escaped here. Replacing "</" with "<\/" keeps a value containing
        // "</script>" from closing the element early, and JSON still reads "\/" as "/".
        appendLine("<script type=\"application/json\" id=\"test-data\">${vars["jsonTestData"].toString().replace("</", "<\\/")}</script>")
        appendLine("<script type=\"application/json\" id=\"diagram-data\">${vars["jsonDiagramData"].toString().replace("</", "<\\/")}</script>")
        // The script tag comes last, after the data elements it can read have been written.
        appendLine("<script src=\"assets/index.js\"></script></body></html>")
    }
}

/*
 * Writes the reports of a test run: the console coverage table per specification with its
 * statistics, the workflow output documents as JSON and the HTML report, both in the HTML report
 * directory. When the config's success criteria are enforced, a run whose step coverage is below
 * the minimum threshold fails with an AssertionError.
 */
package io.ralraro.arazzo.internal.report

import io.ralraro.arazzo.internal.html.ArazzoHtmlReportInput
import io.ralraro.arazzo.internal.html.HtmlReportConfiguration
import io.ralraro.arazzo.internal.html.writeHtmlReport
import io.ralraro.core.RalraroConfig
import io.ralraro.core.log.logger
import io.ralraro.enterprise.core.VersionInfo
import io.ralraro.reporter.parsing.jacksonJsonMapper
import io.ralraro.test.reports.ReportProcessor
import io.ralraro.test.reports.coverage.console.ReportColumn
import java.io.File

/**
 * Consumes the ReportData built for one run and holds no other state.
 */
internal class CoverageProcessor(private val reportData: ReportData) : ReportProcessor<ReportData> {
    /**
     * The steps run in order: console tables, then the outputs JSON, then the HTML report. The
     * threshold check comes last, so a run that fails it still leaves every report written.
     */
    override fun process(config: RalraroConfig) {
        specSections().forEach(::printSection)
        val htmlConfiguration = HtmlReportConfiguration.fromFlags()
        // mkdirs creates the output directory first, because writing the file would fail if the
        // directory were missing.
        val outputs = File(htmlConfiguration.outDir).apply { mkdirs() }.resolve("workflow_outputs.json")
        jacksonJsonMapper().writerWithDefaultPrettyPrinter().writeValue(outputs, buildDocuments(reportData.records, reportData.operations))
        val html = writeHtmlReport(ArazzoHtmlReportInput(htmlConfiguration, reportData, VersionInfo.version, config))
        logger.log("Arazzo HTML report: ${html.canonicalPath}")
        enforceThreshold(config)
    }

    /**
     * groupBy keeps the order in which sources first appear in coverageRows. The display name
     * comes from the first workflow with the same specId and is null when none matches. Statistics
     * count only that spec's records.
     */
    private fun specSections(): List<ArazzoSpecCoverageSection> = reportData.coverageRows.groupBy { it.source }.map { (specId, rows) ->
        ArazzoSpecCoverageSection(
            specId = specId,
            specDisplayName = reportData.workflows.firstOrNull { it.specId == specId }?.specDisplayName,
            statistics = calculateStatistics(reportData.operations.filter { it.specId == specId }),
            coverageRows = rows,
        )
    }

    private fun printSection(section: ArazzoSpecCoverageSection) {
        val cells = section.coverageRows.map { listOf(it.workflow, it.step, "${it.coveragePercentage}%", it.result.label) }
        // Each column is as wide as its longest cell or its header, whichever is longer. For
        // example, steps "login" and "checkout" under "step" give "%-8s", which pads on the right.
        // Adding the header length means max() never sees an empty list, even when there are no
        // rows.
        val columns = listOf("workflow", "step", "coverage", "result").mapIndexed { index, name ->
            ReportColumn(name, "%-${(cells.map { it[index].length } + name.length).max()}s")
        }
        // The header reads like "| Workflow | Step | Coverage | Result |", each name padded to its
        // column format.
        val header = columns.joinToString(" | ", "| ", " |") { it.columnFormat.format(it.name.replaceFirstChar(Char::uppercase)) }
        // The separator has exactly the header's width: two pipes around header.length − 2 dashes.
        val separator = "|" + "-".repeat(header.length - 2) + "|"
        val statistics = section.statistics
        logger.log(buildString {
            appendLine("Arazzo workflow coverage for ${section.displayNameOrSpecId}: ${section.coveragePercentage}% of steps run")
            appendLine(separator)
            appendLine(header)
            appendLine(separator)
            section.coverageRows.forEach { appendLine(it.toRowString(columns)) }
            appendLine(separator)
            append("${statistics.totalStepsCount} steps, ${statistics.missedStepsCount} missed; ")
            append("${statistics.totalWorkflows} workflows, ${statistics.missedWorkflowsCount} missed, ${statistics.partiallyMissedWorkflowsCount} partly missed")
        })
    }

    /**
     * Nothing is checked unless the config has successCriteria with a minimum threshold and
     * enforce is exactly true. A run with no steps is never failed.
     */
    private fun enforceThreshold(config: RalraroConfig) {
        val criteria = config.report?.successCriteria ?: return
        val threshold = criteria.minThresholdPercentage ?: return
        if (criteria.enforce != true) return
        val statistics = reportData.paths
        if (statistics.totalStepsCount == 0) return
        // The coverage is taken over the whole run's statistics, not per spec, and integer
        // division rounds it down. For example, 7 of 9 steps gives 700 / 9 = 77, so a threshold of
        // 78 fails even though the true value is 77.8.
        val coverage = (statistics.totalStepsCount - statistics.missedStepsCount) * 100 / statistics.totalStepsCount
        if (coverage < threshold) {
            throw AssertionError("Total workflow step coverage is $coverage%, below the minimum threshold of $threshold%")
        }
    }
}

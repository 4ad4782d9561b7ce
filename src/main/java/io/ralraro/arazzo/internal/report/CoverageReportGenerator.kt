/*
 * Turns recorded Arazzo test results into reports. It resolves the report settings from the
 * Ralraro config and builds one ReportData from the operations, workflows, hooks and timing. It
 * then hands that data to each processor, passing the config updated with those settings. Only a
 * CoverageProcessor is created.
 */
package io.ralraro.arazzo.internal.report

import io.ralraro.arazzo.external.WorkFlowTestHook
import io.ralraro.core.ReportConfiguration
import io.ralraro.core.RalraroConfig
import io.ralraro.core.configFileName
import io.ralraro.core.log.logger
import io.ralraro.test.reports.ReportProcessor
import java.io.File

internal class CoverageReportGenerator(
    val ralraroConfig: RalraroConfig,
    val workflows: List<ArazzoReportSpecSource>,
    val startTime: Long,
    val endTime: Long,
    val hooks: List<WorkFlowTestHook> = emptyList(),
    val operations: List<ArazzoTestResultRecord>,
    val records: List<ArazzoWorkflowOutput> = emptyList(),
) {
    fun generateReports() {
        val reportConfig = loadReportConfiguration()
        val reportData = buildReportData()

        // The settings are resolved once before any processor runs, so a missing report section is
        // logged a single time.
        createProcessors(reportData).forEach { processor ->
            processor.process(ralraroConfig.updateReportConfiguration(reportConfig))
        }
    }

    private fun createProcessors(reportData: ReportData): List<ReportProcessor<ReportData>> = listOf(
        CoverageProcessor(reportData)
    )

    private fun buildReportData(): ReportData {
        val configFileName = getConfigFilePath()
        // Statistics, rows and API list all come from the same operations list, so they describe
        // one set of results.
        val paths = calculateStatistics(operations)
        val coverageRows = buildCoverageRows(operations)
        val distinctAPIs = operations.collectDistinctApis()

        return ReportData(
            endTime = endTime,
            startTime = startTime,
            configFileName = configFileName,
            paths = paths,
            coverageRows = coverageRows,
            apiInformation = distinctAPIs,
            hooks = hooks,
            operations = operations,
            workflows = workflows,
            records = records,
        )
    }


    private fun loadReportConfiguration(): ReportConfiguration {
        // Without a report section the default configuration is used, so reports are still
        // produced but no threshold is enforced.
        return ralraroConfig.report ?: run {
            logger.log("Could not load report configuration, coverage will be calculated but no coverage threshold will be enforced")
            ReportConfiguration.default
        }
    }

    private fun getConfigFilePath(): String {
        // canonicalPath turns the config file name into an absolute path from the working
        // directory and may throw IOException.
        return File(configFileName).canonicalPath
    }
}

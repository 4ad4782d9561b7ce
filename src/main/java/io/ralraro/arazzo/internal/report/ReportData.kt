/*
 * Everything one test run hands to its report processors: the timing, the config file, the run's
 * statistics and console rows, the APIs it called, its hooks, step records, specs and workflow
 * outputs.
 */
package io.ralraro.arazzo.internal.report

import io.ralraro.arazzo.external.WorkFlowTestHook

internal data class ReportData(
    val endTime: Long,
    val startTime: Long,
    val configFileName: String,
    val paths: ArazzoResultStatistics,
    val coverageRows: List<ConsoleCoverageRow>,
    val apiInformation: List<ApiInformation>,
    val hooks: List<WorkFlowTestHook>,
    val operations: List<ArazzoTestResultRecord>,
    val workflows: List<ArazzoReportSpecSource>,
    val records: List<ArazzoWorkflowOutput>,
)

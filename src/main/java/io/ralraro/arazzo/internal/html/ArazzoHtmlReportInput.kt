/*
 * Bundles the HTML report configuration, run report data, Ralraro version and configuration into
 * one value.
 */
package io.ralraro.arazzo.internal.html

import io.ralraro.arazzo.internal.report.ReportData
import io.ralraro.core.RalraroConfig

internal data class ArazzoHtmlReportInput(
    val htmlReportConfiguration: HtmlReportConfiguration,
    val reportInput: ReportData,
    val ralraroVersion: String,
    val ralraroConfig: RalraroConfig,
)

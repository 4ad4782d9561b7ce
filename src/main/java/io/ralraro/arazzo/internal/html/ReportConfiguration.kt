/*
 * Bundles the HTML report settings with a SuccessCriteria value as one report configuration.
 */
package io.ralraro.arazzo.internal.html

import io.ralraro.core.SuccessCriteria

data class ReportConfiguration(
    val configuration: HtmlReportConfiguration,
    val successCriteria: SuccessCriteria
)

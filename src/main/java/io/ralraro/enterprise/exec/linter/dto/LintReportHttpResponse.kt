/*
 * The lint report of one specification: its id and path, success or failure, the maturity level it
 * reached (null when none) and the SARIF report.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.databind.JsonNode

data class LintReportHttpResponse(
    val specId: String,
    val specPath: String,
    val result: String,
    val maturity: String?,
    val sarifReport: JsonNode,
)

/*
 * Holds the result of inspecting one report: an optional artifact, summaries, diagnostics and test
 * counts, all empty or zero by default.
 */
package io.ralraro.enterprise.exec.internal.report

data class McpReportInspection(
    val artifact: McpReportArtifact? = null,
    val summaries: List<TestSummary> = emptyList(),
    val diagnostics: List<String> = emptyList(),
    val executedTests: Int = 0,
    val failedTests: Int = 0,
    val skippedTests: Int = 0
)

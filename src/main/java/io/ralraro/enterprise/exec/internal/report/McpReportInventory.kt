/*
 * Collects artifacts, summaries, diagnostics and executed, failed and skipped test counts for a
 * role, which defaults to "sut".
 */
package io.ralraro.enterprise.exec.internal.report

/**
 * failedTests and skippedTests do not affect isReportable, so a "sut" inventory with failures is
 * still reportable if one test ran. A non-"sut" role with zero tests is also reportable.
 */
data class McpReportInventory(
    val artifacts: List<McpReportArtifact>,
    val summaries: List<TestSummary>,
    val diagnostics: List<String>,
    val executedTests: Int,
    val failedTests: Int,
    val skippedTests: Int,
    val role: String = "sut"
) {
    /**
     * True when there are no diagnostics and at least one artifact; for the "sut"
     * role at least one test must also have been executed.
     */
    val isReportable: Boolean
        get() = diagnostics.isEmpty() && artifacts.isNotEmpty() &&
            (role != "sut" || executedTests > 0)
}

/*
 * Records the outcome of one test run as an immutable value, covering timing, exit code, report
 * inventories, requested and effective filters, and log details.
 */
package io.ralraro.enterprise.exec.internal.testrun

import io.ralraro.enterprise.exec.internal.report.McpReportInventory
import java.time.Instant

/**
 * Only the last two fields have defaults, so callers may omit them; the dependency inventory then
 * stays null and its usage status reads "not_applicable".
 */
data class TestRunResult(
	val operation: String,
	val runId: String,
	val configPath: String,
	val configIdentity: String?,
	val reportDirectory: String?,
	val startedAt: Instant,
	val finishedAt: Instant,
	val exitCode: Int?,
	val inventory: McpReportInventory?,
	val diagnostics: List<String>,
	val warnings: List<String>,
	val logSummary: String,
	val logPath: String?,
	val logTruncated: Boolean,
	val verified: Boolean,
	val scope: String,
	val requestedFilter: String?,
	val effectiveFilter: String?,
	val executionError: Boolean,
	val dependencyInventory: McpReportInventory? = null,
	val dependencyUsageStatus: String = "not_applicable"
)

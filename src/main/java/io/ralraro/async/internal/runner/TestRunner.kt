/*
 * Runs the test phase from the results, channels, contracts and config held by ExecutionContext.
 * Under one lock it writes a report from the current results, hands failure-reason counts to a
 * TestExecutor and prints pass/fail totals.
 */
package io.ralraro.async.internal.runner

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLog
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.config.asyncReportDirPath
import io.ralraro.async.internal.execution.TestExecutor
import io.ralraro.async.internal.execution.report.ReportBuilder
import io.ralraro.async.internal.execution.report.ReportWriter
import io.ralraro.async.internal.execution.result.TestResult

object TestRunner {
    /**
     * Tags the console summary and is passed to TestExecutor, so both report under the test mode.
     */
    private val executionMode = ExecutionMode.TEST

    fun runTests() {
        // Locks the list returned by results(), so code that synchronizes on that same list waits
        // until the report, execution and summary have finished.
        synchronized(ExecutionContext.results()) {
            writeReport(ExecutionContext.results(), ExecutionContext.startTime(), System.currentTimeMillis())
            runGrouped()
            printSummary()
        }
    }

    private fun writeReport(
        results: List<TestResult>,
        startTime: Long,
        endTime: Long
    ) {
        // The report goes into a "test" subdirectory of the configured async report directory.
        val outputPath = ExecutionContext.config().asyncReportDirPath().resolve("test")
        val builder = ReportBuilder(ExecutionContext.config())

        builder.setChannels(ExecutionContext.channels().toList())
        // Channels are set on the builder before records are added, and each result is converted
        // to a CTRF record first.
        results.map { CtrfTestRecord.from(it) }.forEach { builder.addRecord(it) }

        ReportWriter.write(
            outputPath = outputPath,
            report = builder.build(),
            startTime = startTime,
            endTime = endTime,
            options = ExecutionContext.reportOptions(),
        )
    }

    private fun printSummary() {
        val totalTests = ExecutionContext.results().size
        val passedTests = ExecutionContext.results().filter { it.result().isSuccess() }.size
        // Any result whose outcome is not a success counts as failed, e.g. 10 results with 7
        // successes gives 3 failed.
        val failedTests = totalTests - passedTests

        consoleLogWithTag("Test Summary: ", executionMode)
        consoleLog("Total Tests: $totalTests")
        consoleLog("Passed: $passedTests")
        consoleLog("Failed: $failedTests")

    }

    // Counts how often each failure reason occurs across all results
    private fun runGrouped() {
        val failureMessages = ExecutionContext.results()
            .flatMap { it.result().failureReasons() }

        // For example, reasons [timeout, timeout, schema] become {timeout=2, schema=1}; results
        // with no failure reasons add nothing.
        val groupedReasons = failureMessages.groupBy { it }
        val frequencies = groupedReasons.mapValues { (_, messages) -> messages.size }

        TestExecutor(frequencies, ExecutionContext.contracts(), executionMode).execute()
    }
}

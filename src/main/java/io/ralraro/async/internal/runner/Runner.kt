/*
 * The state of an async test run and what its reports are built from. ExecutionContext holds the
 * run's config, report options, specifications, channels and results; CtrfTestRecord is one entry
 * of a CTRF report, from a test or from a message the mock handled.
 */
package io.ralraro.async.internal.runner

import io.ralraro.async.internal.exchange.ExchangeResult
import io.ralraro.async.internal.exchange.model.ExchangeBuilder
import io.ralraro.async.internal.execution.result.TestResult
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Result
import io.ralraro.reporter.commands.InsightsReportOptions
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import java.io.File

data class TimeoutConfig(val replyTimeoutInMilliseconds: Long = 10_000)

data class CtrfTestRecord(
    val response: ExchangeBuilder?,
    val exchangeResult: ExchangeResult,
    val duration: Long,
    val specification: String,
    val testType: String,
    val name: String = response?.let { "${it.spec.name} on ${it.spec.channelName}" } ?: "message on ${exchangeResult.message().topic}",
) {
    fun exampleId(): String? = response?.spec?.exampleId
    fun exchangeResult(): ExchangeResult = exchangeResult
    fun result(): Result = Result.fromResults(listOfNotNull(exchangeResult.receiveResult.result, exchangeResult.publishResult?.result))

    companion object {
        fun from(result: TestResult): CtrfTestRecord =
            CtrfTestRecord(result.exchange, result.exchangeResult, result.duration, result.exchange.file.canonicalPath, "Test", result.name)
    }
}

object ExecutionContext {
    private val results = mutableListOf<TestResult>()
    @Volatile private var startTime = System.currentTimeMillis()
    @Volatile private var config: RalraroConfig = RalraroConfig()
    @Volatile private var channels: Set<String> = emptySet()
    @Volatile private var contracts: List<File> = emptyList()
    @Volatile private var reportOptions: InsightsReportOptions = InsightsReportOptions()

    fun start(config: RalraroConfig, contracts: List<File>, channels: Set<String>) {
        synchronized(results) { results.clear() }
        this.config = config
        this.contracts = contracts
        this.channels = channels
        startTime = System.currentTimeMillis()
    }

    fun record(result: TestResult) = synchronized(results) { results.add(result) }

    fun setReportOptions(options: InsightsReportOptions) {
        reportOptions = options
    }

    fun results(): List<TestResult> = results
    fun startTime(): Long = startTime
    fun config(): RalraroConfig = config
    fun channels(): Set<String> = channels
    fun contracts(): List<File> = contracts
    fun reportOptions(): InsightsReportOptions = reportOptions
}

object InsightsReportRunner {
    /** The run's reports carry these options; the repository and branch left empty come from git. */
    fun prepareReport(options: InsightsReportOptionsWithConfig) {
        options.useDefaults()
        ExecutionContext.setReportOptions(options)
    }
}

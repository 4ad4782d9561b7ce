/*
 * A running async mock: it answers messages by its specifications, counts them per channel since a
 * snapshot, writes its reports and stops on request. startWithInMemoryBrokers starts a mock on
 * brokers that run in this process and closes them when the mock stops. Listeners hear of every
 * message the mock handles; one failing listener does not keep the others from hearing.
 */
package io.ralraro.async.mock

import io.ralraro.async.ExecutionMode
import io.ralraro.async.api.ChannelDTO
import io.ralraro.async.internal.errors.MismatchException
import io.ralraro.async.internal.operation.exchange.ChannelAction
import io.ralraro.async.internal.exchange.model.ExchangeBuilder
import io.ralraro.async.internal.message.AsyncMessage
import io.ralraro.async.internal.mock.AsyncMockImpl
import io.ralraro.async.internal.mock.broker.InMemoryBroker
import io.ralraro.async.internal.runner.CtrfTestRecord
import io.ralraro.async.internal.spec.ExecutionContext2
import io.ralraro.async.mock.model.SnapshotVerificationResult
import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.reporter.commands.InsightsReportOptions
import io.ralraro.reporter.model.TestResult
import java.util.Properties

interface AsyncMock {
    fun start()
    fun stop(dumpReportsOnShutdown: Boolean = true): SnapshotVerificationResult
    fun snapshot(): Map<String, Int>
    fun channelCounts(channels: List<String>): Map<String, Int>
    fun channelCounts(channels: List<String>, matches: (AsyncMessage) -> Boolean): Map<String, Int>
    fun withShutdownHook(onShutdown: () -> Unit): AsyncMock
    fun dumpReports()
    fun ctrfTestResultRecords(): List<CtrfTestRecord>

    companion object {
        fun create(
            mockSpecs: List<ExecutionContext2>,
            mode: ExecutionMode,
            config: RalraroConfig,
            reportOptions: InsightsReportOptions = InsightsReportOptions.sniff(),
            shutdownRegistrar: ShutdownRegistrar = RalraroLifecycle.shutdownRegistrar,
            listeners: List<AsyncMockListener> = emptyList(),
        ): AsyncMock = AsyncMockImpl(mockSpecs, mode, config, listeners, reportOptions, shutdownRegistrar)

        /** The properties are settings for the brokers; the in-memory brokers take none. */
        fun startWithInMemoryBrokers(mock: AsyncMock, brokers: List<InMemoryBroker>, properties: Properties): AsyncMock {
            val closeBrokers = { brokers.forEach { runCatching { it.close() } } }
            try {
                mock.withShutdownHook(closeBrokers).start()
            } catch (e: Throwable) {
                closeBrokers()
                throw e
            }
            return mock
        }
    }
}

/**
 * What the mock did with one message: the reply it sent, or the error that stopped it. The channel
 * is the one of the operation that took the message (the message's own topic when none did), and
 * the example is the one that operation answered from.
 */
data class AsyncMockEvent(
    val request: AsyncMessage?,
    val response: AsyncMessage?,
    val exchange: ExchangeBuilder?,
    val error: Throwable? = null,
    val requestTime: Long = System.currentTimeMillis(),
    val responseTime: Long? = if (response != null) System.currentTimeMillis() else null,
) {
    val exampleName: String? get() = exchange?.spec?.exampleId
    val result: Result get() = error?.let { Result.Failure(exceptionCauseMessage(it)) } ?: Result.Success()
    val details: String get() = result.reportString()

    /** The channel, action and operation that took the message; a message none took is a receive on its own channel. */
    val channelDto: ChannelDTO
        get() = exchange?.spec?.let { ChannelDTO(it.channelName, it.action, it.name) } ?: ChannelDTO(request?.topic.orEmpty(), ChannelAction.RECEIVE, "")

    /** Success for a message the mock handled, MissingInSpec for one the specification does not describe, else Failed. */
    val stubResult: TestResult
        get() = when (error) {
            null -> TestResult.Success
            is MismatchException -> TestResult.MissingInSpec
            else -> TestResult.Failed
        }

    companion object {
        fun from(request: AsyncMessage, response: AsyncMessage?, specification: ExchangeBuilder, resolver: Resolver): AsyncMockEvent =
            AsyncMockEvent(request, response, specification)

        fun fromException(source: AsyncMessage, throwable: Throwable): AsyncMockEvent = AsyncMockEvent(source, null, null, throwable)
    }
}

fun interface AsyncMockListener {
    fun onEvent(event: AsyncMockEvent)
}

fun List<AsyncMockListener>.onEach(action: (AsyncMockListener) -> Unit) = forEach { listener ->
    runCatching { action(listener) }.exceptionOrNull()?.let { logger.log(it, "An async mock listener failed") }
}

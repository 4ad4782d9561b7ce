/*
 * The async test command and its runner. Each operation the application receives on becomes a
 * test, one per message and one per externalised example: the test publishes a message (the
 * example's, else one generated from the schema) on the operation's channel and, when the
 * operation has a reply, waits for it and judges it against the reply's schema. The specifications
 * are the AsyncAPI contract paths given, else those the config lists for the system under test;
 * the broker is a server the config names for the specification, else the one the document declares.
 */
package io.ralraro.async.internal.backwardcompatibility

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.config.testSpecFiles
import io.ralraro.async.internal.client.AsyncClient
import io.ralraro.async.internal.exchange.ExchangeResult
import io.ralraro.async.internal.exchange.model.ExchangeBuilder
import io.ralraro.async.internal.exchange.result.ResultFactory
import io.ralraro.async.internal.execution.result.TestResult
import io.ralraro.async.internal.operation.exchange.ChannelAction
import io.ralraro.async.internal.runner.ExecutionContext
import io.ralraro.async.internal.runner.InsightsReportRunner
import io.ralraro.async.internal.runner.TestRunner
import io.ralraro.async.internal.runner.TimeoutConfig
import io.ralraro.async.internal.spec.AsyncSpecification
import io.ralraro.core.Result
import io.ralraro.core.getConfigFileName
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import io.ralraro.test.RalraroContractTestRunner
import org.junit.jupiter.api.DynamicTest
import org.opentest4j.AssertionFailedError
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable
import java.util.stream.Stream

/**
 * A run exits with 0 only when every test succeeds, else 1; with no specifications there are no
 * tests, and the exit code is 0.
 */
@CommandLine.Command(name = "test", mixinStandardHelpOptions = true, description = ["Run contract tests against an application that talks over a message broker"])
class ContractTestCommand(
    private val config: InsightsReportOptionsWithConfig,
    private val strictMode: Boolean = false,
) : Callable<Int> {
    @CommandLine.Parameters(arity = "0..*", description = ["AsyncAPI specifications to test"])
    var contractPaths: List<String> = emptyList()

    @CommandLine.Option(names = ["--reply-timeout"], description = ["Milliseconds to wait for each reply (default: 10000)"])
    var replyTimeout: Long = TimeoutConfig().replyTimeoutInMilliseconds

    override fun call(): Int {
        // The report is prepared before any test runs.
        InsightsReportRunner.prepareReport(config)
        // Paths that are not AsyncAPI documents are dropped silently; the config's list is used
        // only when none remain.
        val given = contractPaths.map(::File).filter { AsyncSpecification.isAsyncSpec(it, strict = false) }.map { SpecExecutionInfo.from(it) }
        val specs = given.ifEmpty { testSpecFiles(config.configPath ?: getConfigFileName()) }
        val results = AsyncContractTestRunner(specs, TimeoutConfig(replyTimeout), config.configPath).runAll()
        // Runs the same report step as generateReports, after every test result has been recorded.
        TestRunner.runTests()
        return if (results.all { it.result().isSuccess() }) 0 else 1
    }
}

/**
 * The tests are built once, lazily, on first use by runAll or testStream. Building them also
 * starts the ExecutionContext with the specifications' files and every channel the tests use,
 * requests and replies alike.
 */
class AsyncContractTestRunner(
    private val specs: List<SpecExecutionInfo>? = null,
    private val timeout: TimeoutConfig = TimeoutConfig(),
    private val configPath: String? = null,
) : RalraroContractTestRunner {
    private val config by lazy { loadRalraroConfigIfAvailableElseDefault(configPath) }

    private val tests: List<Pair<AsyncSpecification, ExchangeBuilder>> by lazy {
        // Only exchanges in which the application receives become tests; send operations are not
        // exercised.
        val specifications = (specs ?: testSpecFiles(configPath ?: getConfigFileName())).map { AsyncSpecification.create(it, ExecutionMode.TEST, config) }
        val tests = specifications.flatMap { spec ->
            spec.executionContext().exchanges().filter { it.spec.action == ChannelAction.RECEIVE }.map { spec to it }
        }
        ExecutionContext.start(config, specifications.map { it.file() }, tests.flatMap { (_, it) -> listOfNotNull(it.spec.channelName, it.reply?.channelName) }.toSet())
        tests
    }

    /**
     * Each call runs every test again and records every result again.
     */
    fun runAll(): List<TestResult> = tests.map { (spec, exchange) -> run(spec, exchange) }

    override fun testStream(): Stream<DynamicTest> = tests.stream().map { (spec, exchange) ->
        DynamicTest.dynamicTest(name(exchange)) {
            val outcome = run(spec, exchange).result()
            // A failed result fails the dynamic test, with the report as its message.
            if (!outcome.isSuccess()) throw AssertionFailedError(outcome.result.reportString())
        }
    }

    override fun generateReports() = TestRunner.runTests()

    /**
     * This gives, for instance, "Example order-1 of placeOrder on orders", or "placeOrder on
     * orders" when the exchange has no example id.
     */
    private fun name(exchange: ExchangeBuilder): String =
        "${exchange.spec.exampleId?.let { "Example $it of " }.orEmpty()}${exchange.spec.name} on ${exchange.spec.channelName}"

    /**
     * Each test gets its own client, closed by use. When no reply arrived, the request takes the
     * execution's result. When one arrived, the request counts as a success and the execution's
     * result judges the reply. Any exception becomes a failed request result under the Kafka
     * protocol. Every outcome is recorded in ExecutionContext.
     */
    private fun run(spec: AsyncSpecification, exchange: ExchangeBuilder): TestResult {
        val started = System.currentTimeMillis()
        val resolver = spec.resolver
        // The message is built before the try, so the failure branch can still report it.
        val message = exchange.spec.toMessage(resolver)
        val outcome = try {
            AsyncClient.create(exchange.spec, timeout, resolver, spec, ExecutionMode.TEST, AsyncExternalConfig(), config).use { client ->
                val protocol = client.protocol()
                val execution = client.execute(exchange.spec, exchange, message)
                val reply = execution.responseMessage
                ExchangeResult(
                    receiveResult = ResultFactory.build(message, if (reply == null) execution.result else Result.Success(), protocol, exchange.spec.schema()),
                    publishResult = reply?.let { ResultFactory.build(it, execution.result, protocol, it.schema) },
                    replyResultValidatedByRalraro = exchange,
                    duration = System.currentTimeMillis() - started,
                )
            }
        } catch (e: Exception) {
            ExchangeResult(
                ResultFactory.build(message, Result.Failure("Could not run the test: ${e.message}"), io.ralraro.async.constants.AsyncProtocol.KAFKA_PROTOCOL),
                replyResultValidatedByRalraro = exchange,
                duration = System.currentTimeMillis() - started,
            )
        }
        return TestResult(name(exchange), exchange, outcome, outcome.duration).also(ExecutionContext::record)
    }
}

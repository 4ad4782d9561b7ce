/* Stand-in for the outside library io.ralraro.test (OpenAPI contract tests): written from this project's callers,
 * called members only. One test per example of each scenario (inline, or an external example file the operation
 * accepts) and one with a generated request for each 2xx scenario without examples. A test sends its request (after
 * the ContractTestInterceptor services) through the response handlers and passes when the response matches the
 * scenario's response. RalraroContractTest gives JUnit these tests for the config's system under test. writeReports
 * leaves a run's results as a CTRF report (ctrf/ctrf-report.json) and an HTML page (html/index.html) in a folder. */
package io.ralraro.test

import application.StubLoaderEngine
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.Configuration
import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.Substitution
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnFailure
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.reporter.model.SpecType
import io.ralraro.test.handlers.executeTest
import io.ralraro.test.interceptor.ContractTestInterceptor
import io.ralraro.test.interceptor.InterceptResult
import org.junit.jupiter.api.DynamicTest
import java.io.File
import java.util.ServiceLoader
import java.util.concurrent.CopyOnWriteArrayList
import java.util.stream.Stream

class ScenarioContractTest(val feature: Feature, val scenario: Scenario, private val request: HttpRequest, val exampleName: String? = null) {
    fun testDescription(): String = scenario.testDescription().let { if (exampleName != null && scenario.exampleRow == null) "$it | EX:$exampleName" else it }

    /** Sends the request and checks the response; the outcome and the captured values for the tests that follow. */
    fun runTest(executor: TestExecutor, substitution: Substitution): Pair<ContractTestOutcome, Substitution> {
        val interceptors = ServiceLoader.load(ContractTestInterceptor::class.java).toList()
        var sent = request
        var captured = substitution
        return try {
            interceptors.forEach { interceptor ->
                val updated = interceptor.updateRequest(scenario, scenario, sent, captured)
                if (updated is InterceptResult.Processed) (updated.result as? HasValue)?.let { sent = it.value }
            }
            val response = when (val answer = executor.executeTest(feature, scenario, sent)) {
                is HasValue -> answer.value
                is ReturnFailure -> return ContractTestOutcome(this, answer.toFailure(), sent, null) to captured
            }
            interceptors.forEach { interceptor ->
                val updated = interceptor.updateSubstitution(scenario, scenario, response, captured)
                if (updated is InterceptResult.Processed) (updated.result as? HasValue)?.let { captured = it.value }
            }
            ContractTestOutcome(this, scenario.matches(response), sent, response) to captured
        } catch (e: Exception) {
            ContractTestOutcome(this, Result.Failure(e.message ?: e.javaClass.name), sent, null) to captured
        }
    }
}

data class ContractTestOutcome(val test: ScenarioContractTest, val result: Result, val request: HttpRequest, val response: HttpResponse?)

object OpenApiContractTests {
    /** The tests of the contracts, with the external examples of the given folders. */
    fun load(contracts: List<ContractPathData>, exampleDirs: List<String>, configFilePath: String): List<ScenarioContractTest> =
        StubLoaderEngine().loadStubs(contracts, exampleDirs, configFilePath, false).flatMap { (feature, stubs) ->
            val inline = feature.scenarios.flatMap { scenario ->
                scenario.examples.mapNotNull { row -> row.scenarioStub?.let { ScenarioContractTest(feature, scenario.copy(exampleRow = row), it.request, row.name) } }
                    .ifEmpty { if (scenario.status in 200..299) listOf(ScenarioContractTest(feature, scenario, scenario.generateHttpRequest())) else emptyList() }
            }
            val external = stubs.mapNotNull { stub ->
                feature.matchingStub(stub.request, stub.response).scenario?.let { ScenarioContractTest(feature, it, stub.request, stub.nameOrFileName) }
            }
            inline + external
        }

    /** Runs the tests in order against the system under test at baseURL, passing captured values on. */
    fun run(tests: List<ScenarioContractTest>, baseURL: String, timeout: Long): List<ContractTestOutcome> {
        var substitution = Substitution()
        return HttpClient(baseURL, timeout).use { client ->
            tests.map { test -> test.runTest(client, substitution).also { substitution = it.second }.first }
        }
    }

    /** Writes the outcomes as a CTRF report and an HTML page under [dir]; each test names its specification. */
    fun writeReports(outcomes: List<ContractTestOutcome>, dir: File, start: Long, stop: Long) {
        val tests = outcomes.map {
            mapOf(
                "name" to it.test.testDescription(),
                "status" to if (it.result.isSuccess()) "passed" else "failed",
                "duration" to 0,
                "filePath" to it.test.feature.path,
                "message" to it.result.takeUnless { result -> result.isSuccess() }?.reportString(),
            )
        }
        val passed = tests.count { it["status"] == "passed" }
        val summary = mapOf("tests" to tests.size, "passed" to passed, "failed" to tests.size - passed, "pending" to 0, "skipped" to 0, "other" to 0, "start" to start, "stop" to stop)
        File(dir, "ctrf").mkdirs()
        ObjectMapper().writerWithDefaultPrettyPrinter()
            .writeValue(File(dir, "ctrf/ctrf-report.json"), mapOf("results" to mapOf("tool" to mapOf("name" to "ralraro"), "summary" to summary, "tests" to tests)))
        fun escape(text: Any?) = text.toString().replace("&", "&amp;").replace("<", "&lt;")
        File(dir, "html").mkdirs()
        File(dir, "html/index.html").writeText(
            "<html><body><h1>Contract tests: ${tests.size} run, $passed passed</h1><ul>" +
                tests.joinToString("") { "<li>${escape(it["status"])}: ${escape(it["name"])}</li>" } + "</ul></body></html>\n"
        )
    }

    fun summary(outcomes: List<ContractTestOutcome>): String {
        val failed = outcomes.filterNot { it.result.isSuccess() }
        val details = failed.joinToString("") { "\n\n${it.test.testDescription()}\n${it.result.reportString()}" }
        return "Tests run: ${outcomes.size}, Successes: ${outcomes.size - failed.size}, Failures: ${failed.size}$details"
    }
}

/** A contract test runner for JUnit: the config's system-under-test contracts, against the URL in testBaseURL (else the config's baseUrl). */
interface RalraroContractTest : RalraroContractTestRunner {
    override fun testStream(): Stream<DynamicTest> {
        val configPath = Configuration.configFilePath
        val contracts = contractFilePathsFrom(configPath, ".ralraro") { it.testContracts }
        val config = loadRalraroConfigIfAvailableElseDefault(configPath)
        val baseURL = System.getProperty("testBaseURL") ?: contracts.firstNotNullOfOrNull {
            config.testConfigFor(File(it.absolutePath), SpecType.OPENAPI)?.resolvedConfig()?.get("baseUrl")?.toString()
        } ?: "http://localhost:9000"
        val timeout = System.getProperty("timeoutInMilliseconds")?.toLongOrNull() ?: 6000
        val client = HttpClient(baseURL, timeout)
        var substitution = Substitution()
        return OpenApiContractTests.load(contracts, config.examples, configPath).map { test ->
            DynamicTest.dynamicTest(test.testDescription()) {
                val (outcome, captured) = test.runTest(client, substitution)
                substitution = captured
                outcomes += outcome
                if (!outcome.result.isSuccess()) throw AssertionError(outcome.result.reportString())
            }
        }.stream()
    }

    override fun generateReports() {
        logger.log(OpenApiContractTests.summary(outcomes.toList()))
    }

    companion object {
        private val outcomes = CopyOnWriteArrayList<ContractTestOutcome>()
    }
}

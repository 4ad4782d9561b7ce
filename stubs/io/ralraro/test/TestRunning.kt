/* Stand-in for the outside library io.ralraro.test (test runners and executors): written from this project's callers,
 * called members only. A runner gives JUnit its contract tests as a stream and writes the reports of the run; an
 * executor sends one test request and returns the response. A fixture phase's outcome carries its result, the
 * substitution with the captured values and each fixture's report entry. */
package io.ralraro.test

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.Substitution
import io.ralraro.reporter.ctrf.model.FixtureExecutionResult
import org.junit.jupiter.api.DynamicTest
import java.util.stream.Stream

interface RalraroContractTestRunner {
    fun testStream(): Stream<DynamicTest>
    fun generateReports()
}

interface TestExecutor {
    fun execute(request: HttpRequest): HttpResponse
    /** Called before each request of a scenario is sent. */
    fun preExecuteScenario(scenario: Scenario, request: HttpRequest) {}
}

data class FixtureExecutionDetails(
    val result: Result,
    val substitution: Substitution,
    val executionResults: List<FixtureExecutionResult>?,
)

/*
 * Collects the specifications and test results of a GraphQL contract test run. generateReports prints the totals and
 * writes them, with every result, as graphql_test_report.json in the config's GraphQL report folder.
 */
package io.ralraro.graphql.internal.reporting

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.RalraroConfig
import io.ralraro.core.log.logger
import io.ralraro.graphql.config.reportDirFor
import io.ralraro.graphql.internal.spec.FeatureLoader
import io.ralraro.graphql.testing.TestResult
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Both lists are copy-on-write, so results added from concurrent test threads do not disturb the
 * iteration in generateReports. Each add copies the backing array.
 */
class GraphQLTestReporter(private val ralraroConfig: RalraroConfig) {
    private val specifications = CopyOnWriteArrayList<String>()
    private val results = CopyOnWriteArrayList<TestResult>()

    /**
     * Nothing is deduplicated, so adding the same loaders twice lists their paths twice.
     */
    fun addSpecifications(loaders: List<FeatureLoader>) {
        specifications += loaders.map { it.path }
    }

    fun addTestResult(result: TestResult) {
        results += result
    }

    fun generateReports() {
        // Failed is the remainder: 10 results with 7 successes log "10 run, 7 passed, 3 failed".
        val passed = results.count { it.result.isSuccess() }
        logger.log("GraphQL contract tests: ${results.size} run, $passed passed, ${results.size - passed} failed")
        // A test that got no request or response, such as one whose connection failed, writes null
        // for it.
        val tests = results.map {
            mapOf(
                "specification" to it.specification, "description" to it.description, "type" to it.testType,
                "result" to if (it.result.isSuccess()) "passed" else "failed", "durationMillis" to it.durationMillis,
                "details" to it.result.reportString(), "request" to it.request?.toJSON()?.toNativeValue(),
                "response" to it.response?.toJSON()?.toNativeValue(),
            )
        }
        // mkdirs creates the folder when it is absent, and a report from an earlier run is
        // overwritten.
        val file = ralraroConfig.reportDirFor().toFile().apply { mkdirs() }.resolve("graphql_test_report.json")
        // Jackson writes the maps as JSON objects and the lists as arrays.
        ObjectMapper().writerWithDefaultPrettyPrinter().writeValue(file, mapOf("specifications" to specifications, "tests" to tests))
    }
}

/*
 * Gives JUnit, or the test command, the GraphQL contract tests for the settings set on this thread, and writes their
 * report.
 */
package io.ralraro.graphql.internal.cli.commands

import io.ralraro.graphql.testing.GraphQLContractTests
import io.ralraro.test.RalraroContractTestRunner
import org.junit.jupiter.api.DynamicTest
import java.util.stream.Stream

class InsightsTestRunner : RalraroContractTestRunner {
    private val tests = GraphQLContractTests()

    override fun testStream(): Stream<DynamicTest> = tests.contractTests()

    override fun generateReports() = tests.reporter.generateReports()
}

/*
 * The GraphQL `test` command: runs the contract tests of the GraphQL specifications given (else those the config lists
 * for tests) against the server at --host and --port (a specification's own test config wins), prints each verdict
 * and writes the report. Exit code 1 when a test fails or none can run.
 */
package io.ralraro.graphql.internal.cli.commands

import io.ralraro.core.log.logger
import io.ralraro.graphql.testing.GraphQLContractTests
import io.ralraro.graphql.testing.GraphQLTestSettings
import io.ralraro.reporter.commands.InsightsReportOptions
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import picocli.CommandLine.Command
import picocli.CommandLine.Mixin
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters
import java.io.File
import java.util.concurrent.Callable

@Command(name = "test", mixinStandardHelpOptions = true, description = ["Run contract tests against a GraphQL server"])
class InsightsContractTestCommand(@field:Mixin val options: InsightsReportOptions) : Callable<Int> {
    @Parameters(description = ["GraphQL specification files"])
    var contractPaths: List<String> = emptyList()

    @Option(names = ["--host"], description = ["Host of the server under test (default: localhost)"])
    var host: String? = null

    @Option(names = ["--port"], description = ["Port of the server under test (default: 8080)"])
    var port: Int? = null

    override fun call(): Int {
        val configFile = (options as? InsightsReportOptionsWithConfig)?.configPath?.let(::File)
        GraphQLContractTests.settingsThreadLocal.set(GraphQLTestSettings(port, host, contractPaths.ifEmpty { null }, configFile, options))
        val runner = InsightsTestRunner()
        val tests = runner.testStream().toList()
        val failures = tests.count { test ->
            val outcome = runCatching { test.executable.execute() }
            logger.log(outcome.exceptionOrNull()?.let { "FAILED ${test.displayName}\n${it.message}" } ?: "PASSED ${test.displayName}")
            outcome.isFailure
        }
        runner.generateReports()
        return if (failures == 0 && tests.isNotEmpty()) 0 else 1
    }
}

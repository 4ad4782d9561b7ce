/*
 * Supplies contract-test entry points built on ContractTestCommand with the shared config and
 * strict flag. runContractTests parses the arguments with unknown options tolerated and maps picocli's
 * integer result to an ExitCode.
 */
package io.ralraro.async.internal.backwardcompatibility

import io.ralraro.enterprise.internal.ContractTestRunnerFactory
import io.ralraro.enterprise.internal.ExitCode
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import io.ralraro.async.internal.runner.InsightsReportRunner
import io.ralraro.test.RalraroContractTestRunner
import picocli.CommandLine

class TestRunnerCommand(
    private val config: InsightsReportOptionsWithConfig,
    val strictMode: Boolean = false,
) : CommandMixin, ContractTestRunnerFactory {
    override fun createCommandLine(): CommandLine = CommandLine(ContractTestCommand(config, strictMode))

    override fun runContractTests(arguments: List<String>): ExitCode =
        createCommandLine()
            .setUnmatchedArgumentsAllowed(true)
            .execute(*arguments.toTypedArray())
            .let { ExitCode.fromCode(it) }

    override fun createTestRunner(): RalraroContractTestRunner {
        // Report preparation runs on every call, before the runner is created, so it comes before
        // any test run started from that runner.
        InsightsReportRunner.prepareReport(config)
        return AsyncContractTestRunner()
    }
}

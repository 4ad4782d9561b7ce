/*
 * Supplies GraphQL insights contract testing, either as a picocli command line executed with raw
 * arguments or as a runner whose GraphQL test settings carry the insights options.
 */
package io.ralraro.graphql.internal.cli.commands

import io.ralraro.enterprise.internal.ContractTestRunnerFactory
import io.ralraro.enterprise.internal.ExitCode
import io.ralraro.graphql.testing.GraphQLContractTests
import io.ralraro.graphql.testing.GraphQLTestSettings
import io.ralraro.reporter.commands.InsightsReportOptions
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import io.ralraro.test.RalraroContractTestRunner
import picocli.CommandLine

class InsightsContractTestRunner(private val options: InsightsReportOptionsWithConfig) : ContractTestRunnerFactory, CommandRunnerDefaults {
    override fun createCommandLine(): CommandLine {
        return CommandLine(InsightsContractTestCommand(options as InsightsReportOptions))
    }

    override fun runContractTests(arguments: List<String>): ExitCode {
        // Unmatched arguments are allowed, and picocli's integer exit code is mapped to an
        // ExitCode.
        return createCommandLine().setUnmatchedArgumentsAllowed(true).execute(*arguments.toTypedArray()).let(ExitCode::fromCode)
    }

    override fun createTestRunner(): RalraroContractTestRunner {
        // A ThreadLocal value is visible only on the thread that sets it and replaces any earlier
        // value there, so code reading it from another thread would not see these options.
        GraphQLContractTests.settingsThreadLocal.set(GraphQLTestSettings(insightsReportOptions = options as InsightsReportOptions))
        return InsightsTestRunner()
    }
}

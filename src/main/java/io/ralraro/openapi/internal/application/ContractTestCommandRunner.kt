/*
 * Builds a picocli command line around the shared test command and runs it with the given
 * arguments, which yields an exit code. It also supplies the JUnit suite that runs the OpenAPI
 * contract tests.
 */
package io.ralraro.openapi.internal.application

import application.TestCommand
import io.ralraro.enterprise.internal.ContractTestRunnerFactory
import io.ralraro.enterprise.internal.ExitCode
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import io.ralraro.test.RalraroContractTestRunner
import picocli.CommandLine

/** Composition root for OpenAPI contract tests. */
internal class ContractTestCommandRunner(
    private val options: InsightsReportOptionsWithConfig,
    val isPositional: Boolean = false,
) : ContractTestRunnerFactory, CommandSupport {
    /**
     * Clearing the default value provider means option defaults come only from the command's own
     * declarations.
     */
    override fun createCommandLine(): CommandLine =
        CommandLine(TestCommand(options = options, isPositional = isPositional))
            .setDefaultValueProvider(null)

    /** Runs the test command with the given arguments, allowing unmatched ones. */
    override fun runContractTests(arguments: List<String>): ExitCode =
        ExitCode.fromCode(
            createCommandLine()
                .setUnmatchedArgumentsAllowed(true)
                .execute(*arguments.toTypedArray())
        )

    /**
     * Each call returns a new suite instance.
     */
    override fun createTestRunner(): RalraroContractTestRunner = ContractTestSuite()
}

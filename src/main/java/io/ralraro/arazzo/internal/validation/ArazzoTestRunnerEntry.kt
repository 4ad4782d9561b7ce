/*
 * Exposes the Arazzo test command to the host tool: runContractTests parses and runs
 * ArazzoTestCommand through picocli and maps its integer result to ExitCode, while
 * createTestRunner hands out a new WorkflowTest directly.
 */
package io.ralraro.arazzo.internal.validation

import io.ralraro.arazzo.WorkflowTest
import io.ralraro.arazzo.internal.commands.ArazzoTestCommand
import io.ralraro.enterprise.internal.ContractTestRunnerFactory
import io.ralraro.enterprise.internal.ExitCode
import io.ralraro.test.RalraroContractTestRunner
import picocli.CommandLine

class ArazzoTestRunnerEntry : ArazzoCommandBase, ContractTestRunnerFactory {
    override fun createCommandLine() = CommandLine(ArazzoTestCommand())

    override fun runContractTests(arguments: List<String>): ExitCode {
        val cmd = createCommandLine()
        // Unknown arguments are tolerated instead of failing the run.
        cmd.setUnmatchedArgumentsAllowed(true)
        val exitCode = cmd.execute(*arguments.toTypedArray())
        return ExitCode.fromCode(exitCode)
    }

    override fun createTestRunner(): RalraroContractTestRunner {
        return WorkflowTest()
    }
}

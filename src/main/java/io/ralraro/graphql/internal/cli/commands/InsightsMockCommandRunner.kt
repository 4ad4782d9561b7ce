/*
 * Builds GraphQL insights mock commands for the enterprise mock entry point. The result is either
 * a picocli command line run with raw arguments or a mock runner holding a shutdown registrar and
 * config path.
 */
package io.ralraro.graphql.internal.cli.commands

import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.enterprise.internal.MockCommand
import io.ralraro.reporter.commands.InsightsReportOptions
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import io.ralraro.stub.RalraroMockRunner
import picocli.CommandLine
import java.util.concurrent.Callable

class InsightsMockCommandRunner(
    private val options: InsightsReportOptionsWithConfig
) : MockCommand, CommandRunnerDefaults {
    override fun createCommandLine(): CommandLine {
        // The cast requires the options object to be an InsightsReportOptions at runtime,
        // otherwise it throws ClassCastException.
        return CommandLine(InsightsMockCommand(options as InsightsReportOptions))
    }

    override fun toCallable(arguments: List<String>): Callable<Int> {
        // A fresh command line is built on every call, and unknown arguments are tolerated instead
        // of failing the parse; the callable returns picocli's exit code.
        return Callable { createCommandLine().setUnmatchedArgumentsAllowed(true).execute(*arguments.toTypedArray()) }
    }

    override fun createMockRunner(configFilePath: String?, shutdownRegistrar: ShutdownRegistrar): RalraroMockRunner {
        return InsightsMockCommand(options as InsightsReportOptions, shutdownRegistrar).apply {
            this.applyConfigFilePath(configFilePath)
        }
    }
}

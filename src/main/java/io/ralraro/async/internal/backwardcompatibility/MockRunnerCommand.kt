/*
 * Connects the mock-command interface to AsyncMockCommand, creating a new AsyncMockCommand with
 * the shared config and strict flag on every entry. One path parses and executes arguments through
 * picocli inside a Callable. The other path returns the command itself as a runner, with the
 * shutdown registrar and config file set on it.
 */
package io.ralraro.async.internal.backwardcompatibility

import io.ralraro.async.config.supportingAsyncSpecFiles
import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.enterprise.internal.MockCommand
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import io.ralraro.stub.RalraroMockRunner
import picocli.CommandLine
import java.util.concurrent.Callable

class MockRunnerCommand(
    private val config: InsightsReportOptionsWithConfig,
    val strictMode: Boolean = false,
) : CommandMixin, MockCommand {
    override fun createCommandLine(): CommandLine = CommandLine(AsyncMockCommand(config))

    override fun resolveArguments(positionalArguments: List<String>, otherArguments: List<String>): List<String> =
        super<CommandMixin>.resolveArguments(positionalArguments, otherArguments)

    override fun hasValidConfig(configFilePath: String): Boolean = supportingAsyncSpecFiles(configFilePath).isNotEmpty()

    override fun toCallable(arguments: List<String>): Callable<Int> {
        // Nothing runs until call() is invoked, and the Callable then returns picocli's exit code.
        return Callable { executeCommand(this, arguments) }
    }

    override fun createMockRunner(
        configFilePath: String?,
        shutdownRegistrar: ShutdownRegistrar,
    ): RalraroMockRunner =
        AsyncMockCommand(config, shutdownRegistrar = shutdownRegistrar).apply {
            // The config file name is set after construction on the returned instance, and a null
            // path is passed through as is.
            configFileName = configFilePath
        }

    private fun executeCommand(
        asyncMockRunnerCommand: MockRunnerCommand,
        arguments: List<String>,
    ): Int {
        // Allowing unmatched arguments makes picocli keep unknown options instead of failing the
        // parse.
        val commandLine: CommandLine = asyncMockRunnerCommand.createCommandLine().setUnmatchedArgumentsAllowed(true)

        return commandLine.execute(*arguments.toTypedArray())
    }
}

/*
 * Plugs the Arazzo mock command into the host tool, both as a picocli command line and as a mock
 * runner that is built with the caller's shutdown registrar.
 */
package io.ralraro.arazzo.internal.validation

import io.ralraro.arazzo.internal.commands.ArazzoMockCommand
import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.enterprise.internal.MockCommand
import io.ralraro.stub.RalraroMockRunner
import picocli.CommandLine
import java.util.concurrent.Callable

class ArazzoMockRunnerEntry: ArazzoCommandBase, MockCommand {
    override fun createCommandLine(): CommandLine {
        return CommandLine(ArazzoMockCommand())
    }

    override fun toCallable(arguments: List<String>): Callable<Int> {
        return Callable {
            val cmd = createCommandLine()
            // Unmatched arguments are kept rather than rejected, so options meant for other
            // commands do not fail parsing; each call builds a fresh CommandLine, so no parsed
            // state carries over between runs.
            cmd.setUnmatchedArgumentsAllowed(true)
            cmd.execute(*arguments.toTypedArray())
        }
    }

    override fun createMockRunner(configFilePath: String?, shutdownRegistrar: ShutdownRegistrar): RalraroMockRunner {
        return ArazzoMockCommand(shutdownRegistrar)
    }
}

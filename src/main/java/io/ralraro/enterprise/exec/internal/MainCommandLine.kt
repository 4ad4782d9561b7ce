/*
 * Builds the root picocli command line and runs each parsed command through a custom strategy
 * instead of picocli's default one. executeCommand follows the parse chain from the root down to
 * the deepest subcommand. It prints the version banner unless the chain rules that out. It then
 * does one of three things: shows usage when there are no arguments, hands proxy commands to
 * LiveProxyCommand.runProxy, or runs the last subcommand. For "config validate", the run is
 * wrapped so that the CONFIG_FILE_PATH system property is set temporarily.
 */
package io.ralraro.enterprise.exec.internal

import application.ConfigCommand
import io.ralraro.core.configFilePath
import java.io.File
import picocli.CommandLine

object MainCommandLine {
    fun buildCommandLine(): CommandLine {

        val commandLine = CommandLine(LoggingConfigurer())
        EnterpriseCliConfigurer.configure(commandLine)
        // Without this strategy, picocli would run the last subcommand directly, skipping the
        // banner, the proxy routing and the config-path handling below.
        commandLine.executionStrategy = CommandLine.IExecutionStrategy { parsed -> executeCommand(commandLine, parsed) }
        return commandLine
    }

    private fun nextSubcommand(parsed: CommandLine.ParseResult): CommandLine.ParseResult? {
        // Returns null at the leaf command, which ends the generateSequence in executeCommand.
        return parsed.subcommands().lastOrNull()
    }

    private fun executeCommand(commandLine: CommandLine, parseResult: CommandLine.ParseResult): Int {
        // For "ralraro config validate" the list holds the root, config and validate results, in
        // that order.
        val parseResults = generateSequence(parseResult, ::nextSubcommand).toList()

        // The banner is printed even when usage follows for an empty command line.
        if (shouldPrintVersion(parseResults)) {
            commandLine.printVersionHelp(commandLine.out)
            commandLine.out.println()
        }

        val last = parseResults.last()
        val proxy = last.commandSpec().userObject() as? LiveProxyCommand
        // Only flags on the root are checked here, so a --help given to proxy itself still reaches
        // runProxy, which prints its own mode-specific usage.
        val helpRequested = parseResult.isUsageHelpRequested || parseResult.isVersionHelpRequested

        return when {
            parseResult.expandedArgs().isEmpty() -> {
                commandLine.usage(commandLine.out)
                0
            }
            proxy != null && !helpRequested -> proxy.runProxy(last)
            else -> executeWithConfigFile(parseResult, last)
        }
    }

    // While "config validate" runs, CONFIG_FILE_PATH points at the file being validated; the previous value is restored afterwards.
    private fun executeWithConfigFile(parseResult: CommandLine.ParseResult, last: CommandLine.ParseResult): Int {
        // Any command other than config validate runs normally with no change to the system
        // property.
        val validate = last.commandSpec().userObject() as? ConfigCommand.Validate
            ?: return CommandLine.RunLast().execute(parseResult)
        val previous = System.getProperty("CONFIG_FILE_PATH")
        val selected = validate.inputFile ?: File(configFilePath)
        return try {
            // The canonical path turns a relative input into an absolute one, resolved against the
            // current directory.
            System.setProperty("CONFIG_FILE_PATH", selected.canonicalPath)
            CommandLine.RunLast().execute(parseResult)
        } finally {
            if (previous == null) System.clearProperty("CONFIG_FILE_PATH") else System.setProperty("CONFIG_FILE_PATH", previous)
        }
    }

    private fun shouldPrintVersion(results: List<CommandLine.ParseResult>): Boolean {
        // The root is dropped, so "ralraro config generate" gives ["config", "generate"], which
        // matches the wrapper list and suppresses the banner.
        val names = results.drop(1).map { it.commandSpec().name() }
        val usesConfigWrapper = listOf(listOf("config", "generate"), listOf("config", "update")).contains(names.take(2))

        // Version requests are excluded because picocli prints that text itself, which would
        // otherwise show it twice.
        return "mcp" !in names && "generate-completion" !in names && !usesConfigWrapper && results.none { it.isVersionHelpRequested }
    }
}

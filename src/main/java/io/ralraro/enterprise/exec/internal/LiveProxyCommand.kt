/*
 * Extends the recording proxy command so that "proxy" can also start a live proxy when the token
 * --live is present. --live is not a declared option: it arrives through the unmatched-argument
 * list. MainCommandLine calls runProxy in place of picocli's normal execution. runProxy checks the
 * arguments against the option set of the chosen mode, answers help and version requests, and then
 * runs either the inherited recording call or a LiveProxyCallable.
 */
package io.ralraro.enterprise.exec.internal

import application.ProxyCommand
import io.ralraro.studio.internal.proxy.LiveProxyCallable
import picocli.CommandLine

class LiveProxyCommand: ProxyCommand() {
    /**
     * Collects --live and any other unknown tokens instead of letting picocli reject them while
     * parsing.
     */
    @CommandLine.Unmatched
    var unmatchedArgs: Array<String> = emptyArray()

    /**
     * Read only by createLiveProxy, so it matters only in live mode.
     */
    @CommandLine.Option(names = ["-c", "--config"], description = ["Live proxy configuration"])
    var config: String? = null

    val isLive: Boolean
        get() = unmatchedArgs.contains("--live")

    fun runProxy(parsed: CommandLine.ParseResult): Int {
        val commandSpec = parsed.commandSpec()
        val commandLine = commandSpec.commandLine()
        val liveRequested = parsed.unmatched().contains("--live")
        // With ["--live", "--foo"], this list is ["--foo"] and the command fails with "Unknown
        // arguments: --foo".
        val unknownArguments = parsed.unmatched().filterNot { it == "--live" }
        if (unknownArguments.isNotEmpty()) {
            throw CommandLine.ParameterException(commandLine, "Unknown arguments: ${unknownArguments.joinToString()}")
        }
        // A throwaway command for the selected mode is built only to read its option names; the
        // keys include every alias of each option.
        val unsupportedOptions = CommandLine(if (liveRequested) LiveProxyCallable() else ProxyCommand())
            .commandSpec
            .optionsMap()
            .keys
        // A matched option is rejected when none of its names belongs to the selected mode's
        // command.
        val invalidOptions = parsed.matchedOptions().filter { spec ->
            spec.names().none { it in unsupportedOptions }
        }
        // Live mode also refuses positional arguments.
        if (invalidOptions.isNotEmpty() || (liveRequested && parsed.matchedPositionals().isNotEmpty())) {
            throw CommandLine.ParameterException(
                commandLine,
                "Arguments are not supported in ${if (liveRequested) "live" else "recording"} mode"
            )
        }

        if (parsed.isUsageHelpRequested) {
            // The usage shown is that of the selected mode's command, with an extra --live entry
            // and a footer describing live mode. It is printed to the original command's stream
            // using that command's color scheme.
            val command = CommandLine(if (liveRequested) LiveProxyCallable() else ProxyCommand())
            command.commandSpec.addOption(
                CommandLine.Model.OptionSpec.builder("--live").type(Boolean::class.javaPrimitiveType)
                    .description("Use the Enterprise live proxy")
                    .build()
            )
            command.commandSpec.usageMessage().footer(
                "",
                "Live mode:",
                "  proxy --live [-c < file> | --config < file>] [--host <host>] [--debug]",
                "",
                "  Configure the live proxy through the configuration file.",
                "  -c, --config is optional; defaults to ralraro.yaml.",
                "  Recording options such as --target and --port are unavailable."
            )
            command.usage(commandLine.out, commandLine.colorScheme)
            return 0
        }
        if (parsed.isVersionHelpRequested) {
            commandLine.printVersionHelp(commandLine.out)
            return 0
        }
        // Recording mode returns 0 once super.call() completes; exceptions from either mode
        // propagate to the caller.
        return if (liveRequested) createLiveProxy().call() else {
            super.call()
            0
        }
    }

    /**
     * Unset values default to ralraro.yaml, localhost and no debug logging; host and debugLog
     * come from the inherited ProxyCommand options.
     */
    fun createLiveProxy(): LiveProxyCallable = LiveProxyCallable().also {
        it.setConfigFile(config ?: "ralraro.yaml")
        it.setHost(host ?: "localhost")
        it.setDebugLog(debugLog ?: false)
    }
}

/*
 * The root "ralraro" command that the subcommands hang under. It answers --help and --version, the
 * version text coming from VersionInfoProvider. Its companion switches the program's logger between
 * normal and debug output for the commands that take a debug flag.
 */
package io.ralraro.enterprise.exec.internal

import io.ralraro.core.log.AgentConsoleLogger
import io.ralraro.core.log.ConsolePrinter
import io.ralraro.core.log.PrinterLog
import io.ralraro.core.log.logger
import io.ralraro.core.log.setLogger
import picocli.CommandLine

@CommandLine.Command(
    name = "ralraro",
    mixinStandardHelpOptions = true,
    versionProvider = VersionInfoProvider::class,
)
class LoggingConfigurer {
    companion object {
        /** Debug output is shown only when debug is true; an agent run keeps its agent logger around the new one. */
        fun configure(debug: Boolean?) {
            val console = PrinterLog(listOf(ConsolePrinter), debug == true)
            setLogger(if (logger is AgentConsoleLogger) AgentConsoleLogger(console) else console)
        }
    }
}

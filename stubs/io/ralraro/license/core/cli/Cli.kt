/* Stand-in for the outside library io.ralraro.license.core.cli (command-line plumbing): written from this project's callers,
 * called members only. */
package io.ralraro.license.core.cli

import application.mcp.server.McpCommand
import picocli.CommandLine

/** Names the group a command is listed under. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Category(val value: String)

/** Supplies subcommands, each a command object or a CommandLine, and adds them, with the `mcp` command, to a command line. */
interface CliConfigurer {
    fun subcommands(): Array<Any>

    fun configure(commandLine: CommandLine) {
        subcommands().forEach { commandLine.addSubcommand(it) }
        commandLine.addSubcommand(McpCommand())
    }
}

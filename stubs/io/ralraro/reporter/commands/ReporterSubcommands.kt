/* Stand-in for the outside library io.ralraro.reporter (commands): written from this project's callers, called members only.
 * The report subcommands added to the command tree: nothing in this project names one, so there are none. */
package io.ralraro.reporter.commands

object ReporterSubcommands {
    fun subcommands(): Array<Any> = emptyArray()
}

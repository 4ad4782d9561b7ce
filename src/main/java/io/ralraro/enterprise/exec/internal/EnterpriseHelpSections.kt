/*
 * Adds a picocli help section listing the usage of each ContractPathSelector handler that is not
 * already a subcommand. The extension registers a renderer under one key and inserts that key into
 * the section order. At render time each remaining handler's usage is printed under an underlined
 * heading.
 */
package io.ralraro.enterprise.exec.internal

import io.ralraro.enterprise.internal.ContractPathSelector
import picocli.CommandLine

private const val HELP_SECTION_KEY = "enterpriseHandlers"

fun CommandLine.addEnterpriseHelp(
    handlers: List<ContractPathSelector>
): CommandLine {
    // With no handlers, the help layout is left exactly as it was.
    if (handlers.isEmpty()) return this

    val line = this
    line.helpSectionMap[HELP_SECTION_KEY] = CommandLine.IHelpSectionRenderer { help ->
        renderHelpSection(line, handlers, help)
    }

    // Place the section before the footer heading, or at the end when there is none
    line.helpSectionKeys = ArrayList(line.helpSectionKeys).apply {
        // For keys [synopsis, footerHeading, footer], the new key lands at index 1, just before
        // footerHeading; indexOf returns -1 when footerHeading is missing, so the key goes at
        // size.
        add(indexOf("footerHeading").takeIf { index -> index >= 0 } ?: size, HELP_SECTION_KEY)
    }

    return line
}

private fun renderHelpSection(
    line: CommandLine,
    handlers: List<ContractPathSelector>,
    help: CommandLine.Help
): String {
    return buildEnterpriseHelp(line, handlers)
}

private fun buildEnterpriseHelp(
    commandLine: CommandLine,
    handlers: List<ContractPathSelector>
): String =
    buildString {
        handlers.forEach { handler ->
            if (!commandLine.subcommands.containsKey(handler.commandName.lowercase())) {
                appendSection(this, formatSection(handler))
            }
        }
    }

private fun appendSection(builder: StringBuilder, text: String) {
    builder.appendLine()
    builder.appendLine(text)
}

private fun formatSection(handler: ContractPathSelector): String {
    // The underline matches the heading length, e.g. "gRPC Options" has 12 characters and gets 12
    // dashes.
    val heading = "${handler.commandName} Options"
    return """
        |${heading}
        |${"-".repeat(heading.length)}
        |
        |${usageMessageOf(handler).trimEnd()}
        |""".trimMargin()
}

private fun usageMessageOf(handler: ContractPathSelector): String =
    handler.createCommandLine().setCommandName("").usageMessage

/*
 * Picocli command that removes an OpenAPI filter from exactly one target in a config file. It
 * parses the file path and a single target, asks an editor built from that file to remove the
 * filter, prints any warning the removal reports, and then prints the file's canonical path.
 */
package io.ralraro.enterprise.exec.internal.config

import java.io.File
import java.util.concurrent.Callable

import picocli.CommandLine

@CommandLine.Command(
    name = "remove-filter",
    mixinStandardHelpOptions = true,
    description = ["Remove an OpenAPI filter from exactly one service target.", "Removal is idempotent when no filter is present. Shared components affect every reference and produce a WARNING."],
    footer = ["Examples:", "  ralraro config update remove-filter --system-under-test", "  ralraro config update remove-filter --dependency=orders"]
)
/**
 * editorFactory is called once per run with the config file and can be swapped for another editor
 * source.
 */
internal class RemoveFilterCommand(
    private val editorFactory: (File) -> RalraroConfigEditor = ::RalraroConfigEditor
) : Callable<Int> {
    /**
     * Injected by picocli; provides the output stream and is handed to execute.
     */
    @CommandLine.Spec
    private lateinit var commandSpec: CommandLine.Model.CommandSpec

    @CommandLine.Option(
        names = ["--config"],
        description = ["Configuration to update. Default: \${DEFAULT-VALUE}."],
        paramLabel = "< file>",
        defaultValue = "ralraro.yaml"
    )
    /**
     * Defaults to ralraro.yaml, resolved against the working directory.
     */
    private lateinit var config: File

    /**
     * Exclusive with multiplicity 1, so picocli rejects zero or both target flags.
     */
    @CommandLine.ArgGroup(exclusive = true, multiplicity = "1")
    private lateinit var target: FilterTargetOptions

    override fun call(): Int = execute(commandSpec) {
        // removeFilter returns a warning or null; a warning prints before the path.
        editorFactory(config).removeFilter(target.toTarget())?.let { warning ->
            commandSpec.commandLine().out.println("WARNING: $warning")
        }
        commandSpec.commandLine().out.println(config.canonicalPath)
    }
}

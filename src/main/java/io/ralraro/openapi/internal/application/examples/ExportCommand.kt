/*
 * Exports the examples written inline in a specification file. The run first warns if the project
 * config ignores inline examples. It then asks the lazily built exporter to write the examples out
 * and logs how many were written and the target directory. Any exception during the export is
 * logged with the spec file name and mapped to the SOFTWARE exit code.
 */
package io.ralraro.openapi.internal.application.examples

import io.ralraro.core.RalraroConfig
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.loadRalraroConfig
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.logger
import io.ralraro.openapi.internal.domain.examples.actions.ActionResult
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "export",
    mixinStandardHelpOptions = true,
    description = ["Export the inline examples from the contract file"]
)
class ExportCommand : Callable<Int> {
    @CommandLine.Option(names = ["--spec-file"], required = true, description = ["Specification file path"])
    lateinit var specFile: File

    @CommandLine.Option(
        names = ["--lenient"],
        required = false,
        description = ["Parse the OpenAPI Specification with leniency"]
    )
    var lenient: Boolean = false

    private val config: RalraroConfig by lazy { loadDefaultConfig() }
    /**
     * Both config and exporter are lazy, so they are first built at the export call inside the try
     * block; a failure while loading the config or constructing the exporter is reported the same
     * way as a failed export.
     */
    private val exporter: ActionResult by lazy { createExporter(this) }

    override fun call(): Int {
        warnIfInlineExamplesIgnored()
        return try {
            val (examplesDir, generated) = exporter.export(specFile)

            logger.boundary()
            logger.log("Successfully Exported ${generated.size} examples to $examplesDir")

            CommandLine.ExitCode.OK
        } catch (e: Exception) {
            logger.boundary()
            logger.log("Failed while exporting the inline examples from ${specFile.name}:${System.lineSeparator()}${e.message}")

            CommandLine.ExitCode.SOFTWARE
        }
    }

    private fun warnIfInlineExamplesIgnored() {
        // Any failure while loading the config is swallowed and a default RalraroConfig is
        // checked instead, so this warning check cannot abort the export.
        val ralraroConfig = runCatching { loadRalraroConfig() }.getOrDefault(RalraroConfig())
        if (ralraroConfig.ignoreInlineExamples) {
            logger.log("WARNING: Inline examples are being ignored because ignoreInlineExamples \\ IGNORE_INLINE_EXAMPLES is enabled")
        }
    }

    private fun loadDefaultConfig() = loadRalraroConfigIfAvailableElseDefault()
    private fun createExporter(exportCommand: ExportCommand) = ActionResult(ExampleModule(exportCommand.config), exportCommand.lenient)
}

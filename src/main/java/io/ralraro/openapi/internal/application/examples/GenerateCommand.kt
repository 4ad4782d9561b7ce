/*
 * Generates external example files from an OpenAPI specification. It first resolves exactly one
 * spec file, taken from either the --spec-file option or a positional argument. It then configures
 * logging and the optional dictionary property. Finally, it hands the spec, a scenario filter and
 * the overwrite flag to an ExampleGenerator built from the lazily loaded config.
 */
package io.ralraro.openapi.internal.application.examples

import io.ralraro.core.RalraroConfig
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.examples.server.ScenarioFilter
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.logger
import io.ralraro.openapi.application.RalraroOpenAPICommand
import io.ralraro.openapi.internal.Newlines
import io.ralraro.openapi.internal.domain.examples.actions.ExampleGenerator
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "generate",
    mixinStandardHelpOptions = true,
    description = ["Generate external examples using the specification"]
)
class GenerateCommand(
    @field:CommandLine.Mixin private val options: GenerateOptions = GenerateOptions()
) : Callable<Int> {
    private val config: RalraroConfig by lazy { loadRalraroConfigIfAvailableElseDefault() }

    override fun call(): Int {
        // Every resolution failure has already been logged by resolveSpecFile, so this returns 1
        // without further output.
        val specFile = resolveSpecFile(options) ?: return 1

        RalraroOpenAPICommand.configureLogger(options.debug)
        options.dictionaryFile?.let {
            System.setProperty("RALRARO_STUB_DICTIONARY", it.path)
        }

        return try {
            generateExamples(specFile)
            CommandLine.ExitCode.OK
        } catch (e: Throwable) {
            logger.log("Error while generating examples for ${specFile.path}:${Newlines.lineSeparator()}${e.message}")
            CommandLine.ExitCode.SOFTWARE
        }
    }

    private fun generateExamples(specFile: File) {
        val generator = ExampleGenerator(
            exampleModule = ExampleModule(config),
            lenient = options.lenient,
            strategy = options.strategy,
        )

        // The three filter options go into ScenarioFilter in name, not-name, ignore order, and the
        // overwrite flag is passed through unchanged.
        generator.generate(
            specFile, ScenarioFilter(options.filterName, options.filterNotName, options.filterIgnore), options.overwrite
        )
    }

    private fun resolveSpecFile(options: GenerateOptions): File? {
        // Exactly one source must be given: providing neither or both logs a message and returns
        // null.
        if (options.specFile == null && options.positionalSpecFile == null) {
            logger.log("No specification file provided. Use a subcommand or provide a specification file. Use --help for more details.")
            return null
        }

        if (options.specFile != null && options.positionalSpecFile != null) {
            logger.log("Warning: Both --spec-file ('${options.specFile?.absolutePath}') and a positional argument ('${options.positionalSpecFile?.absolutePath}') were provided. Please provide only one.")
            return null
        }

        val specFile = options.specFile ?: options.positionalSpecFile ?: return null
        if (!specFile.exists()) {
            logger.log("Could not find file ${specFile.absolutePath}")
            return null
        }

        return specFile
    }
}

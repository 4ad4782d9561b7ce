/*
 * Repairs invalid external example files against an OpenAPI specification. It checks that the spec
 * file exists, configures logging, and optionally publishes the dictionary path as a system
 * property. It then parses the spec once and fixes every JSON file in each examples directory.
 * Each file yields a FixResult marked as skipped, succeeded or failed. These results are
 * summarised at the end, and any failure turns the exit code into 1.
 */
package io.ralraro.openapi.internal.application.examples

import io.ralraro.core.Feature
import io.ralraro.core.RalraroConfig
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.examples.module.ExampleValidationModule
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.logger
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.utilities.exitWithMessage
import io.ralraro.openapi.application.RalraroOpenAPICommand
import io.ralraro.openapi.internal.domain.examples.actions.ApiInformation
import io.ralraro.openapi.internal.domain.examples.actions.FixResult
import io.ralraro.openapi.internal.domain.examples.actions.FixStatus
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "fix",
    mixinStandardHelpOptions = true,
    description = ["Fix the invalid external examples using the specification"]
)
class FixCommand(
    @field:CommandLine.Mixin private val options: ExamplesOptions = ExamplesOptions()
) : Callable<Int> {
    private val config: RalraroConfig by lazy { loadDefaultConfig() }
    private val validator: ApiInformation by lazy { createValidator(this) }

    override fun call(): Int {
        checkSpecFileExists()

        RalraroOpenAPICommand.configureLogger(options.debug)
        options.dictionaryFile?.let {
            System.setProperty("RALRARO_STUB_DICTIONARY", it.path)
        }

        val feature = parseContractFileToFeature(options.specFile, lenient = options.lenient)
        // An explicit --examples-dir gives a one-element list; otherwise the directories are
        // derived from the spec file by ExampleModule.
        val examplesDirs = options.examplesDir?.let { listOf(it) } ?: ExampleModule(config).getExamplesDirPaths(options.specFile)
        val results = examplesDirs.flatMap { directory ->
            logger.log("Fixing examples in the directory '${directory.name}'...")
            // walk is recursive, so JSON files in nested folders are fixed too, and the extension
            // test is case-sensitive, so a file ending in .JSON is ignored. toList forces the lazy
            // sequence here, so each directory's files are fixed right after its log line.
            directory.walk().filter { it.isJsonFile() }.map { fixFile(this, feature, it) }.toList()
        }

        return printSummaryAndGetExitCode(results)
    }

    private fun checkSpecFileExists() {
        if (!options.specFile.exists()) {
            exitWithMessage("Provided specification file ${options.specFile.name} does not exist.")
        }
    }

    private fun List<FixResult>.filterByStatus(status: FixStatus): List<FixResult> = filter { it.status == status }

    private fun printSummaryAndGetExitCode(results: List<FixResult>): Int {
        val skipped = results.filterByStatus(FixStatus.SKIPPED)
        val succeeded = results.filterByStatus(FixStatus.SUCCEDED)
        val failed = results.filterByStatus(FixStatus.FAILED)

        if (succeeded.isNotEmpty()) {
            logger.log("${System.lineSeparator()}Examples fixed successfully: ")
            succeeded.forEachIndexed { i, result -> logger.log("\t${i + 1}. The example '${result.fileName}' is fixed.") }
        }

        if (skipped.isNotEmpty()) {
            logger.log("${System.lineSeparator()}Skipped examples: ")
            skipped.forEachIndexed { i, result -> logger.log("\t${i + 1}. Skipping the example '${result.fileName}' as it is already valid.") }
        }

        if (failed.isNotEmpty()) {
            logger.log("${System.lineSeparator()}Examples for which the fix operation failed: ")
            failed.forEachIndexed { i, result ->
                val e = result.error ?: Exception("Unknown error")
                val s = exceptionCauseMessage(e)
                logger.log("\t${i + 1}. An error occurred while fixing '${result.fileName}': $s")
            }
        }

        logger.log(System.lineSeparator())
        logger.log("Examples fixed: ${succeeded.size}")
        logger.log("Examples skipped: ${skipped.size}")
        logger.log("Examples failed to be fixed: ${failed.size}")

        // Only failures affect the exit code. For example, 3 fixed, 2 skipped and 0 failed returns
        // 0, while a single failure returns 1. If no JSON files are found, all counts are zero and
        // the result is 0.
        return if (failed.isEmpty()) 0 else 1
    }

    private fun loadDefaultConfig() = loadRalraroConfigIfAvailableElseDefault()
    private fun createValidator(fixCommand: FixCommand) = ApiInformation(ExampleValidationModule(ralraroConfig = fixCommand.config), fixCommand.options.lenient)
    private fun File.isJsonFile() = isFile && extension == "json"

    /**
     * An exception while fixing one file becomes a FAILED result, so a bad file does not stop the
     * remaining files. The validator is lazy and is first built here inside the try, so an error
     * while constructing it also shows up as per-file failures.
     */
    private fun fixFile(fixCommand: FixCommand, feature: Feature, file: File): FixResult {
        return try {
            fixCommand.validator.fix(feature, file)
        } catch (e: Exception) {
            FixResult(FixStatus.FAILED, file.name, error = e)
        }
    }
}

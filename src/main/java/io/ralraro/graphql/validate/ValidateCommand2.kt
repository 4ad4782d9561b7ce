/*
 * Runs as a picocli "validate" command that parses a GraphQL spec into a Feature, validates the
 * examples associated with it, and logs the outcome. call loads the feature, passes the results to
 * validateExamples, and returns a process exit code. validateExamples filters the results by
 * verbosity, prints each kept result, then prints a summary. The summary counts every result,
 * including those that were hidden. The command returns 1 when no spec is given or any example
 * fails, and 0 otherwise.
 */
package io.ralraro.graphql.validate

import io.ralraro.core.Feature
import io.ralraro.core.Result
import io.ralraro.core.log.logger
import io.ralraro.graphql.internal.examples.ExamplesValidator
import io.ralraro.graphql.internal.spec.FeatureLoader
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "validate",
    mixinStandardHelpOptions = true,
    description = ["Validate the examples"]
)
class ValidateCommand2 : Callable<Int>{

    /**
     * Because the option is required, picocli rejects the command before call runs if the option
     * is missing, but call still checks for null.
     */
    @CommandLine.Option(names = arrayOf("--spec-file"), description = arrayOf("Specification file path"), required = true)
    var specFile: File? = null
        private set

    @CommandLine.Option(names = arrayOf("--verbose"), description = arrayOf("If specified, all the logs including valid examples will be shown"), required = false)
    var verbose: Boolean = false

    private val newline = System.lineSeparator()

    override fun call(): Int {
        // A missing spec file ends the command with exit code 1, without loading or validating
        // anything.
        val specFile = specFile?.path ?: run {
            logger.log("No spec file provided.")

            return 1
        }

        var feature: Feature = FeatureLoader.toFeature(FeatureLoader.load(specFile))

        // Each pair holds an example name and its validation Result, and that pair shape is what
        // every helper below works on.
        val examplesValidationResults: List<Pair<String, Result>> = ExamplesValidator.forSpecFile(specFile).validate(feature)

        validateExamples(examplesValidationResults, specFile)

        val areAnyExamplesInvalid: Boolean = examplesValidationResults.any { !it.second.isSuccess }

        return if (areAnyExamplesInvalid) 1 else 0
    }

    private fun validateExamples(
        examplesValidationResults: List<Pair<String, Result>>,
        specFile: String
    ) {
        logger.log("$newline" + "Validating examples associated to ${specFile}:")

        val filteredResults = filterExamples(examplesValidationResults)

        // Numbering follows the filtered list. For example, for [valid, invalid, invalid] without
        // --verbose, only the two invalid examples are printed, as 1 and 2.
        filteredResults.forEachIndexed { index, result ->
            printExampleResult(index, result.first, result.second)
        }
        // The summary gets the unfiltered list, so the valid examples that were hidden still count
        // toward the totals.
        printSummary(examplesValidationResults)
    }

    private fun printSummary(examplesValidationResults: List<Pair<String, Result>>) {
        logger.log("-".repeat(20))
        logger.log("Summary:")

        logger.log("Total number of examples: ${examplesValidationResults.size}")
        logger.log("Number of valid examples: ${examplesValidationResults.count { it.second.isSuccess }}")
        logger.log("Number of invalid examples: ${examplesValidationResults.count { !it.second.isSuccess }}")

    }

    private fun printExampleResult(index: Int, exampleName: String, result: Result) {
        logger.log("-".repeat(20))
        // inc turns the zero-based index into a one-based example number.
        logger.log("${index.inc()}. Validation Results for example '$exampleName':$newline")

        // Failure details are printed only for failed results, and a valid example shows just its
        // verdict.
        if (!result.isSuccess) {
            logger.log("${result.reportString()}$newline")
        }
        logger.log("Verdict: ${verdictOf(result)}$newline")
    }

    private fun verdictOf(result: Result) = if (result.isSuccess) validLabel else invalidLabel

    // Valid examples are only listed when running in verbose mode
    private fun filterExamples(exampleVerificationReport: List<Pair<String, Result>>): List<Pair<String, Result>> {
        return exampleVerificationReport.filter { verbose || !it.second.isSuccess }
    }

    companion object {
        private const val validLabel = "VALID"
        private const val invalidLabel = "INVALID"
    }
}

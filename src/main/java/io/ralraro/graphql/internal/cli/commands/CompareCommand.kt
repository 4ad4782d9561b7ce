/*
 * Compares an older and a newer GraphQL spec given as two positional arguments, prints the
 * comparison report and a verdict line, and returns 0 when compatible or 1 when not. picocli fills
 * both paths before invoking call, which just runs the comparison.
 */
package io.ralraro.graphql.internal.cli.commands

import io.ralraro.core.log.logger
import io.ralraro.graphql.internal.cli.ActionResult
import io.ralraro.graphql.internal.spec.FeatureLoader
import io.ralraro.license.core.cli.Category
import picocli.CommandLine
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "compare",
    mixinStandardHelpOptions = true,
    description = ["Compare two GraphQL specifications"]
)
@Category("GraphQL")
class CompareCommand : Callable<Int> {
    @CommandLine.Parameters(index = "0", description = ["Older contract file path"])
    lateinit var olderContractPath: String

    @CommandLine.Parameters(index = "1", description = ["Newer contract file path"])
    lateinit var newerContractPath: String

    /**
     * Both lateinit paths must be set before this runs, since reading an unset one throws.
     */
    fun runComparison(): Int {
        val olderFeature = FeatureLoader.toFeature(FeatureLoader.load(olderContractPath))
        val newerFeature = FeatureLoader.toFeature(FeatureLoader.load(newerContractPath))

        val results = ActionResult.compare(olderFeature, newerFeature)

        // GraphQL request bodies are reported as arguments.
        logger.log(results.distinctReport().replace(">> REQUEST.BODY", ">> ARGUMENTS"))
        logger.boundary()

        // For example, with old.graphqls and new.graphqls and a failing comparison, this yields
        // exit code 1 and the FAILED message naming both paths.
        val (actionStatus, statusMessage) = when (results.success()) {
            true -> 0 to "SUCCESS: $newerContractPath is backward compatible with $olderContractPath."
            else -> 1 to "FAILED: $newerContractPath is NOT backward compatible with $olderContractPath."
        }

        logger.log(statusMessage)

        return actionStatus
    }

    override fun call(): Int = runComparison()
}

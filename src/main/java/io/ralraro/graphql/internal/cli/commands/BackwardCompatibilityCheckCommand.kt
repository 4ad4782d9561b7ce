/*
 * Adapts the shared backward compatibility check to GraphQL by overriding the hooks its base
 * command calls. Specs are loaded and converted with FeatureLoader, and each pair of features is
 * compared with ActionResult.compare and wrapped as a check result. Only files ending in graphqls
 * or graphql count as specs. Changed externalised examples add no specs, and an example counts as
 * externalised by where it sits in the directory tree.
 */
package io.ralraro.graphql.internal.cli.commands

import application.backwardCompatibility.BackwardCompatibilityCheckBaseCommand
import application.backwardCompatibility.BackwardCompatibilityCheckOptions
import io.ralraro.core.Feature
import io.ralraro.core.IFeature
import io.ralraro.core.log.logger
import io.ralraro.graphql.examples.GraphQLExample
import io.ralraro.graphql.internal.cli.ActionResult
import io.ralraro.graphql.internal.spec.FeatureLoader
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.license.core.cli.Category
import picocli.CommandLine
import java.io.File

@CommandLine.Command(
    name = "backwardCompatibilityCheck",
    aliases = ["backward-compatibility-check"],
    mixinStandardHelpOptions = true,
    description = ["Checks backward compatibility of GraphQL specifications"],
)
@Category("GraphQL")
class BackwardCompatibilityCheckCommand(
    options: BackwardCompatibilityCheckOptions = BackwardCompatibilityCheckOptions()
) : BackwardCompatibilityCheckBaseCommand(options) {

    override fun checkBackwardCompatibility(oldFeature: IFeature, newFeature: IFeature): BackwardCompatibilityCheckResult {
        // This runs on every comparison and before it, so an exception thrown here stops the
        // comparison from running.
        LicenseResolver.utilize(
            LicensedProduct.ENTERPRISE,
            RalraroFeature.BACKWARD_COMPATIBILITY_CHECK,
            listOf(RalraroProtocol.GRAPHQL)
        )

        return BackwardCompatibilityCheckResult(ActionResult.compare(oldFeature, newFeature))
    }

    override fun getFeatureFromSpecPath(path: String): Feature {
        logger.disableInfoLogging()
        try {
            return FeatureLoader.toFeature(FeatureLoader.load(path))
        } finally {
            logger.enableInfoLogging()
        }
    }

    override fun getSpecsOfChangedExternalisedExamples(filesChangedInCurrentBranch: Set<String>): Set<String> {
        return emptySet()
    }

    override fun regexForMatchingReferred(schemaFileName: String): String {
        return schemaFileName
    }

    override fun File.isValidFileFormat(): Boolean {
        return isValidSpec()
    }

    override fun File.isValidSpec(): Boolean {
        // File.extension is case sensitive and keeps only the text after the last dot, so
        // schema.graphqls passes while schema.GRAPHQL and schema.graphqls.bak do not.
        return extension == "graphqls" || extension == "graphql"
    }

    // An example file is externalised when one of its ancestor directories ends with "_examples".
    override fun File.isExternalisedExample(): Boolean {
        // generateSequence stops at the first null parent, so every ancestor up to the root is
        // tested. A file with no parent gives an empty sequence and returns false.
        return isFile && GraphQLExample.isExampleFile(this) && generateSequence(parentFile) { it.parentFile }.any { it.name.endsWith("_examples") }
    }
}

/*
 * Adapts the base backward-compatibility command to async specifications, loading each spec path
 * into an AsyncFeature and comparing old and new features with FeatureComparator. Where several
 * supertypes supply the same member, each override picks one implementation explicitly, either
 * CommandMixin or CompatibilityCheck. runCheck builds a fresh instance carrying the given options,
 * runs it through call(), and maps the integer it returns to an ExitCode. File checks accept only
 * files that pass AsyncSpecification validation against version "3.0.0".
 */
package io.ralraro.async.internal.backwardcompatibility

import application.backwardCompatibility.BackwardCompatibilityCheckBaseCommand
import application.backwardCompatibility.BackwardCompatibilityCheckOptions
import io.ralraro.async.ExecutionMode
import io.ralraro.async.withoutTag
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.internal.feature.AsyncFeature
import io.ralraro.async.internal.spec.AsyncSpecification
import io.ralraro.core.IFeature
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.enterprise.internal.CompatibilityCheck
import io.ralraro.enterprise.internal.ExitCode
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import io.ralraro.license.core.RalraroProtocol
import picocli.CommandLine
import java.io.File

class BackwardCompatibilityCheckCommand(
    options: BackwardCompatibilityCheckOptions = BackwardCompatibilityCheckOptions()
) : BackwardCompatibilityCheckBaseCommand(options), CommandMixin, CompatibilityCheck {
    /**
     * Kotlin requires an explicit override when inherited members clash, so super<CommandMixin>
     * decides which implementation is used.
     */
    override val commandName: String
        get() = super<CommandMixin>.commandName

    override fun isValidContractPath(specification: ContractPathData, isPositional: Boolean): Boolean {
        return super<CommandMixin>.isValidContractPath(specification, isPositional)
    }

    override fun areValidContractPaths(
        paths: List<ContractPathData>,
        isPositional: Boolean
    ): Boolean {
        // Whole path lists are validated by CompatibilityCheck, while single paths use
        // CommandMixin, so the two checks can follow different rules.
        return super<CompatibilityCheck>.areValidContractPaths(paths, isPositional)
    }

    override fun resolveArguments(
        positionalArguments: List<String>,
        otherArguments: List<String>
    ): List<String> {
        return super<CommandMixin>.resolveArguments(positionalArguments, otherArguments)
    }

    override fun createCommandLine(): CommandLine {
        // Wraps a new instance with default options rather than this one, so options already set
        // on this object are not carried into the command line.
        return CommandLine(BackwardCompatibilityCheckCommand())
    }

    override fun runCheck(options: BackwardCompatibilityCheckOptions): ExitCode {
        val output = createCommand(options).call()
        return ExitCode.fromCode(output)
    }

    private fun createCommand(
        options: BackwardCompatibilityCheckOptions = BackwardCompatibilityCheckOptions()
    ): BackwardCompatibilityCheckCommand {
        return BackwardCompatibilityCheckCommand(options)
    }

    override fun checkBackwardCompatibility(
        oldFeature: IFeature,
        newFeature: IFeature
    ): BackwardCompatibilityCheckResult {
        // Usage is recorded for the enterprise backward-compatibility feature on the Kafka
        // protocol before any comparison runs.
        LicenseResolver.utilize(
            LicensedProduct.ENTERPRISE,
            RalraroFeature.BACKWARD_COMPATIBILITY_CHECK,
            listOf(RalraroProtocol.KAFKA)
        )
        // Both casts fail with a ClassCastException if either feature is not an AsyncFeature.
        return BackwardCompatibilityCheckResult(
            FeatureComparator.compareFeatures(oldFeature as AsyncFeature, newFeature as AsyncFeature)
        )
    }

    override fun File.isValidFileFormat(): Boolean {
        // Format validity is the same test as spec validity, so a file of the right type but with
        // invalid content is rejected here too.
        return isValidSpec()
    }

    override fun File.isValidSpec(): Boolean {
        return AsyncSpecification.isSpecValidForVersion("3.0.0", this, ExecutionMode.TEST, false)
    }

    /**
     * For example, specs/orders_examples/v1/a.json qualifies because any ancestor counts, not only
     * the direct parent, while specs/orders_examples/a.yaml does not.
     */
    override fun File.isExternalisedExample(): Boolean {
        // An example is a JSON file located somewhere below a directory whose name ends with "_examples"
        return isFile &&
            extension == "json" &&
            generateSequence(parentFile) { it.parentFile }.any { it.name.endsWith("_examples") }
    }

    override fun getFeatureFromSpecPath(path: String): IFeature {
        // Any failure during loading or during getFeature is rethrown as a ContractException
        // naming the path. The cause's message is appended, without its tag, only when that
        // message is non-null.
        return runCatching {
            AsyncSpecification
                .loadFeature(SpecExecutionInfo.from(File(path)), ExecutionMode.NONE)
                .getFeature(ralraroConfig, AsyncExternalConfig(), ExecutionMode.NONE, silent = true)
        }.getOrElse { e ->
            throw ContractException(
                buildString {
                    append("Cannot perform backward compatibility check as the specification '$path' is invalid.")
                    e.message?.let { append("\nReasons: ${it.withoutTag(ExecutionMode.NONE)}") }
                }
            )
        }
    }

    override fun getSpecsOfChangedExternalisedExamples(filesChangedInCurrentBranch: Set<String>): Set<String> {
        // Always returns an empty set, so changed example files never add specifications to the
        // check.
        return emptySet()
    }

    override fun regexForMatchingReferred(schemaFileName: String): String {
        // The file name itself is returned as the pattern, unchanged and unescaped.
        return schemaFileName
    }
}

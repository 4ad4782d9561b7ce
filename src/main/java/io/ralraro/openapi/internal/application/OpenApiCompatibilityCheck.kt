/*
 * The OpenAPI part of backward-compatibility-check. The shared base command finds the changed
 * specifications in git; this check loads the old and new versions and compares them: every old
 * operation must still exist, requests the old version accepted (sampled with all optional fields
 * and with none) must be accepted by the new one, and responses the new version gives (sampled the
 * same way) must be ones the old version declared for that status, apart from fields the old one did not know.
 */
package io.ralraro.openapi.internal.application

import application.backwardCompatibility.BackwardCompatibilityCheckBaseCommand
import application.backwardCompatibility.BackwardCompatibilityCheckOptions
import io.ralraro.core.Feature
import io.ralraro.core.IFeature
import io.ralraro.core.JSONObjectResolver
import io.ralraro.core.Result
import io.ralraro.core.Results
import io.ralraro.core.Scenario
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.pattern.IgnoreUnexpectedKeys
import io.ralraro.enterprise.internal.CompatibilityCheck
import io.ralraro.enterprise.internal.ExitCode
import picocli.CommandLine
import java.io.File

class OpenApiCompatibilityCheck : CompatibilityCheck, CommandSupport {
    override fun createCommandLine(): CommandLine = CommandLine(OpenApiBackwardCompatibilityCheckCommand())

    override fun runCheck(options: BackwardCompatibilityCheckOptions): ExitCode =
        ExitCode.fromCode(OpenApiBackwardCompatibilityCheckCommand(options).call())
}

@CommandLine.Command(name = "backward-compatibility-check", mixinStandardHelpOptions = true, description = ["Checks backward compatibility of OpenAPI specifications"])
class OpenApiBackwardCompatibilityCheckCommand(
    options: BackwardCompatibilityCheckOptions = BackwardCompatibilityCheckOptions(),
) : BackwardCompatibilityCheckBaseCommand(options) {
    override fun getFeatureFromSpecPath(path: String): IFeature = parseContractFileToFeature(File(path))

    override fun checkBackwardCompatibility(oldFeature: IFeature, newFeature: IFeature): BackwardCompatibilityCheckResult =
        BackwardCompatibilityCheckResult(compare(oldFeature as Feature, newFeature as Feature))

    // An example's spec is the contract beside the "<spec name>_examples" folder that holds it.
    override fun getSpecsOfChangedExternalisedExamples(filesChangedInCurrentBranch: Set<String>): Set<String> =
        filesChangedInCurrentBranch.mapNotNull { path ->
            val folder = generateSequence(File(path).parentFile) { it.parentFile }.firstOrNull { it.name.endsWith("_examples") } ?: return@mapNotNull null
            listOf("yaml", "yml", "json").map { folder.resolveSibling("${folder.name.removeSuffix("_examples")}.$it") }.firstOrNull { it.isFile }?.path
        }.toSet()

    override fun regexForMatchingReferred(schemaFileName: String): String = Regex.escape(schemaFileName)

    override fun File.isValidFileFormat(): Boolean = extension.lowercase() in setOf("yaml", "yml", "json")

    override fun File.isValidSpec(): Boolean = CommandSupport.isOpenApiFile(this)

    override fun File.isExternalisedExample(): Boolean =
        extension == "json" && generateSequence(parentFile) { it.parentFile }.any { it.name.endsWith("_examples") }

    private fun compare(old: Feature, new: Feature): Results = Results(old.scenarios.map { oldScenario ->
        val counterparts = new.scenarios.filter { it.method == oldScenario.method && samePath(it, oldScenario) }
        if (counterparts.isEmpty()) return@map Result.Failure("${oldScenario.method} ${oldScenario.path} was removed").updateScenario(oldScenario)
        val requests = samples(oldScenario).map { oldScenario.httpRequestPattern.generate(it) }
        val requestResults = requests.map { request -> counterparts.map { it.matches(request) }.firstOrNull { it.isSuccess() } ?: counterparts.first().matches(request) }
        val responseResults = counterparts.filter { it.status == oldScenario.status }.flatMap { newScenario ->
            samples(newScenario).map { oldScenario.matches(newScenario.httpResponsePattern.generateResponse(it), lenientResolver(oldScenario)) }
        }
        Result.fromResults(requestResults + responseResults)
    })

    // Clients of the old version ignore response fields they do not know.
    private fun lenientResolver(scenario: Scenario) = scenario.resolver.copy(unexpectedKeyCheck = IgnoreUnexpectedKeys)

    private fun samples(scenario: Scenario) = listOf(true, false).map { scenario.resolver.copy(jsonObjectResolver = JSONObjectResolver(generateAllKeys = it)) }

    private fun samePath(a: Scenario, b: Scenario): Boolean =
        a.httpRequestPattern.httpPathPattern?.toInternalPath()?.replace(Regex("\\{[^}]*}"), "{}") ==
            b.httpRequestPattern.httpPathPattern?.toInternalPath()?.replace(Regex("\\{[^}]*}"), "{}")
}

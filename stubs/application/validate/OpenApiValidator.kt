/* Stand-in for the outside library package application.validate (the OpenAPI validator): written from this project's
 * callers, called members only. The validator and file checker ValidateCommand uses by default: an OpenAPI file loads
 * into a Feature, and an example (inline, or a JSON file with "http-request" and "http-response") must match one of
 * its operations. Once the example files are read, the hooks run after loading static examples see them. */
package application.validate

import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.NoBodyValue
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Result
import io.ralraro.core.isContractFile
import io.ralraro.core.lifecycle.LifecycleHooks
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.pattern.toFailure
import io.ralraro.core.utilities.jsonStringToValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.loader.SpecCompatibilityChecker
import io.ralraro.mock.ScenarioStub
import java.io.File

object OpenApiValidator : Validator<Feature>, SpecCompatibilityChecker {
    private val openApiKey = Regex("""^\s*["']?(openapi|swagger)["']?\s*:""", RegexOption.MULTILINE)

    override val name: String = "OpenAPI"

    override fun isCompatibleSpecification(file: File, ralraroConfig: RalraroConfig): Boolean =
        file.path.isContractFile() && openApiKey.containsMatchIn(file.readText())

    override fun isCompatibleExample(file: File, ralraroConfig: RalraroConfig): Boolean = file.extension == "json"

    override fun validateSpecification(specification: File, ralraroConfig: RalraroConfig): SpecValidationResult<Feature> =
        runCatching { SpecValidationResult.ValidationResult(parseContractFileToFeature(specification), Result.Success()) }
            .getOrElse { SpecValidationResult.FailedToLoad(it.toFailure()) }

    override fun validateExample(feature: Feature, file: File, ralraroConfig: RalraroConfig): ExampleValidationResult =
        ExampleValidationResult.ValidationResult(file, match(feature) { readExample(file) })

    override fun validateExamples(feature: Feature, files: List<File>, ralraroConfig: RalraroConfig): Result = runCatching {
        LifecycleHooks.afterLoadingStaticExamples.call(feature, files.mapNotNull { runCatching { readExample(it) }.getOrNull() })
        Result.Success()
    }.getOrElse { it.toFailure() }

    override fun validateInlineExamples(specification: File, feature: Feature, ralraroConfig: RalraroConfig): Map<String, ExampleValidationResult> =
        feature.inlineNamedStubs.associate { named -> named.name to ExampleValidationResult.ValidationResult(null, match(feature) { named.stub }) }

    private fun match(feature: Feature, example: () -> ScenarioStub): Result = runCatching {
        example().let { feature.matchingStub(it.request, it.response) }
        Result.Success()
    }.getOrElse { it.toFailure() }

    private fun readExample(file: File): ScenarioStub {
        val json = jsonStringToValue(file.readText()) as JSONObjectValue
        val request = json.jsonObject["http-request"] as JSONObjectValue
        val response = json.jsonObject["http-response"] as JSONObjectValue
        fun JSONObjectValue.text(key: String) = jsonObject[key]?.toStringLiteral()
        fun JSONObjectValue.headers() = (jsonObject["headers"] as? JSONObjectValue)?.jsonObject.orEmpty().mapValues { it.value.toStringLiteral() }
        return ScenarioStub(
            HttpRequest(request.text("method"), request.text("path"), request.headers(), request.jsonObject["body"] ?: NoBodyValue),
            HttpResponse(response.text("status")?.toInt() ?: 0, response.headers(), response.jsonObject["body"] ?: NoBodyValue),
            filePath = file.path,
        )
    }
}

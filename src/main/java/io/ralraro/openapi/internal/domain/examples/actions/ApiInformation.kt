/*
 * Fixes an external example file against its specification. A valid example is skipped. Otherwise
 * the operation with the example's method and path (preferring its status) generates a new request
 * and response, reusing every value of the example that fits the schema; the fixed example is
 * written back only when it then matches the operation.
 */
package io.ralraro.openapi.internal.domain.examples.actions

import io.ralraro.core.Feature
import io.ralraro.core.examples.module.ExampleValidationModule
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.StringValue
import io.ralraro.mock.ScenarioStub
import java.io.File

enum class FixStatus { SKIPPED, SUCCEDED, FAILED }

data class FixResult(val status: FixStatus, val fileName: String, val error: Throwable? = null)

class ApiInformation(private val validationModule: ExampleValidationModule, private val lenient: Boolean) {
    fun fix(feature: Feature, file: File): FixResult {
        val example = ScenarioStub.readFromFile(file)
        if (runCatching { feature.matchingStub(example.request, example.response) }.isSuccess) return FixResult(FixStatus.SKIPPED, file.name)
        val candidates = feature.scenarios.filter { it.matchesPathStructureAndMethod(example.request) }
        val declared = candidates.firstOrNull { it.status == example.response.status } ?: candidates.firstOrNull()
            ?: return FixResult(FixStatus.FAILED, file.name, ContractException("No operation in ${feature.path} has ${example.request.method} ${example.request.path}"))
        val dictionary = ExampleFiles.dictionary()
        val requestScenario = ExampleFiles.withValues(declared, dictionary + ExampleFiles.requestValues(declared, example.request))
        val request = requestScenario.httpRequestPattern.generate(requestScenario.resolver)
        val responseScenario = ExampleFiles.withValues(declared, dictionary + ExampleFiles.leaves(example.response.body) +
            example.response.headers.mapValues { StringValue(it.value) })
        val response = responseScenario.httpResponsePattern.generateResponse(responseScenario.resolver)
        val fixed = example.copy(request = request, response = response)
        return runCatching { feature.matchingStub(fixed.request, fixed.response) }.fold(
            onSuccess = {
                file.writeText(fixed.toJSON().toStringLiteral())
                FixResult(FixStatus.SUCCEDED, file.name)
            },
            onFailure = { FixResult(FixStatus.FAILED, file.name, it) },
        )
    }
}

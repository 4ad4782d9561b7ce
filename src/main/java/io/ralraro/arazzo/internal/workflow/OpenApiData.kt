/*
 * An OpenAPI source description. Its steps name an operation by operationId or by operationPath
 * (a JSON pointer such as "/paths/~1pets~1{id}/get"); scenario gives the operation's scenario with
 * the first successful (2xx, else any) response. The base URL is the settings' one for the source,
 * else the specification's first server.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.parser.models.step.ApiStepObject
import io.ralraro.arazzo.internal.parser.models.step.OpenApiStepObject
import io.ralraro.core.Feature
import io.ralraro.core.Scenario
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.yamlMapper
import java.io.File

/**
 * The base URL is fixed when the spec is read. It throws only when baseUrl() is called, so a
 * specification with no servers still loads and its scenarios can still be found.
 */
class OpenApiSpec(val feature: Feature, private val baseUrl: String?, private val apiName: String) {
    fun baseUrl(): String = baseUrl ?: throw ContractException("No base URL for source description '$apiName': the specification has no servers and the settings give none")
}

class OpenApiData(apiName: String, specPath: String, settings: ArazzoSettings) : ApiBuilder<OpenApiSpec, Scenario>(apiName, specPath, settings) {
    override fun readSpec(): OpenApiSpec {
        val file = File(specPath)
        // Parsed leniently, so the contract is read with relaxed checks.
        val feature = parseContractFileToFeature(file, lenient = true)
        // The first server URL is read straight from the raw file's tree. A read failure or a
        // missing entry gives an empty string, which the next line treats as no server.
        val server = runCatching { yamlMapper.readTree(file).path("servers").path(0).path("url").asText("") }.getOrDefault("")
        // The settings' base URL for this source wins over the specification's own server.
        return OpenApiSpec(feature, settings.baseUrls[apiName] ?: server.takeIf { it.isNotBlank() }, apiName)
    }

    override fun accepts(step: ApiStepObject): Boolean = step is OpenApiStepObject

    fun scenario(step: HttpStep): Scenario = scenarioFor(step.operationId, step.operationPath)

    fun scenarioFor(operationId: String?, operationPath: String?): Scenario {
        val scenarios = loadSpec().feature.scenarios
        // When a step gives both, operationId takes precedence and operationPath is ignored.
        val matching = when {
            operationId != null -> scenarios.filter { it.operationMetadata?.operationId == operationId }
            operationPath != null -> {
                val (path, method) = pathAndMethod(operationPath)
                // The path must match exactly, but the method ignores case, so "GET" and "get"
                // find the same scenarios.
                scenarios.filter { it.path == path && it.method.equals(method, ignoreCase = true) }
            }
            else -> throw ContractException("A step must name an operationId or an operationPath")
        }
        if (matching.isEmpty()) {
            throw ContractException("Operation '${operationId ?: operationPath}' not found in source description '$apiName' ($specPath)")
        }
        // An operation has one scenario per response. The first 2xx one is chosen, else the first
        // match. For example, scenarios for 404 then 201 give 201; scenarios for 400 then 500 give
        // 400.
        return matching.firstOrNull { it.status in 200..299 } ?: matching.first()
    }

    // "/paths/~1pets~1{id}/get" gives "/pets/{id}" and "get".
    private fun pathAndMethod(pointer: String): Pair<String, String> {
        // A leading "#" and empty segments are dropped. "~1" is decoded before "~0", so "~01"
        // becomes "~1" rather than "/".
        val tokens = pointer.removePrefix("#").split('/').filter { it.isNotEmpty() }.map { it.replace("~1", "/").replace("~0", "~") }
        // Exactly three segments are required, so "/paths/~1pets/get/responses" is rejected.
        if (tokens.size != 3 || tokens[0] != "paths") throw ContractException("operationPath '$pointer' must point at /paths/<path>/<method>")
        return tokens[1] to tokens[2]
    }
}

/*
 * What the example actions share: the folder examples are written to, a file name per example,
 * writing an example without overwriting unless asked, and generation seeded with known values.
 * Known values come from the dictionary file named by RALRARO_STUB_DICTIONARY (a JSON object of
 * values by field name or dotted path) and from an example's own values; a value is used only
 * where it fits the schema.
 */
package io.ralraro.openapi.internal.domain.examples.actions

import io.ralraro.core.Dictionary
import io.ralraro.core.HttpRequest
import io.ralraro.core.Scenario
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.pattern.parsedJsonValue
import io.ralraro.core.utilities.Flags
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.mock.ScenarioStub
import java.io.File

internal object ExampleFiles {
    fun examplesDir(exampleModule: ExampleModule, specFile: File): File = exampleModule.getExamplesDirPaths(specFile).first()

    // For example "getPet_200_rex.json"; characters other than letters, digits, '-' and '_' become '_'.
    fun fileName(scenario: Scenario?, request: HttpRequest, status: Int, name: String? = null): String {
        val operation = scenario?.operationMetadata?.operationId ?: "${request.method}_${request.path}"
        return listOfNotNull(operation, status.toString(), name).joinToString("_").replace(Regex("[^A-Za-z0-9_-]+"), "_").trim('_') + ".json"
    }

    // Gives null when the file exists and may not be overwritten.
    fun write(file: File, stub: ScenarioStub, overwrite: Boolean): File? {
        if (file.exists() && !overwrite) return null
        file.parentFile.mkdirs()
        file.writeText(stub.toJSON().toStringLiteral())
        return file
    }

    fun dictionary(): Map<String, Value> {
        val file = Flags.getStringValue("RALRARO_STUB_DICTIONARY")?.let(::File)?.takeIf { it.isFile } ?: return emptyMap()
        return (parsedJsonValue(file.readText()) as? JSONObjectValue)?.jsonObject.orEmpty()
    }

    fun withValues(scenario: Scenario, values: Map<String, Value>): Scenario =
        if (values.isEmpty()) scenario else scenario.copy(resolver = scenario.resolver.copy(dictionary = Dictionary.from(values)))

    // The leaves of a JSON object by dotted path: {"a": {"b": 1}, "c": [2]} gives a.b=1 and c=[2].
    fun leaves(value: Value, prefix: String = ""): Map<String, Value> = when {
        value is JSONObjectValue -> value.jsonObject.flatMap { (key, child) -> leaves(child, if (prefix.isEmpty()) key else "$prefix.$key").toList() }.toMap()
        prefix.isEmpty() -> emptyMap()
        else -> mapOf(prefix to value)
    }

    // The values of a request by name: path and query parameters, headers and body fields.
    fun requestValues(scenario: Scenario, request: HttpRequest): Map<String, Value> =
        scenario.httpRequestPattern.httpPathPattern?.extractPathParams(request.path.orEmpty(), scenario.resolver).orEmpty() +
            request.queryParams.asValueMap() + request.headers.mapValues { StringValue(it.value) } + leaves(request.body)
}

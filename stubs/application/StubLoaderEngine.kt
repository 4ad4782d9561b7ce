/* Stand-in for the outside library's application package (StubLoaderEngine): written from this project's callers,
 * called members only. Loads each OpenAPI contract into a Feature with the external examples that belong to it.
 * Examples are JSON files {"http-request": {method, path, query, headers, body}, "http-response": {status, headers,
 * body}} in the given data folders, in "<spec name>_examples" beside the contract and in the config's example folders.
 * Each example goes to the first feature whose operation accepts it; the others are reported and left out (strict:
 * the load fails). The after-loading-static-examples hooks see each feature with its examples. */
package application

import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.NoBodyValue
import io.ralraro.core.QueryParameters
import io.ralraro.core.config.v3.RalraroConfigV3Impl
import io.ralraro.core.examples.preprocessor.ExamplePreProcessor
import io.ralraro.core.lifecycle.LifecycleHooks
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.logger
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.parsedJsonValue
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.mock.ScenarioStub
import java.io.File

class StubLoaderEngine {
    fun loadStubs(contracts: List<ContractPathData>, dataDirs: List<String>, configFilePath: String, strict: Boolean): List<Pair<Feature, List<ScenarioStub>>> {
        val config = loadRalraroConfigIfAvailableElseDefault(configFilePath)
        val features = contracts.map { parseContractFileToFeature(File(it.absolutePath)) }
        val folders = (dataDirs.map(::File) + contracts.flatMap { contract ->
            val spec = File(contract.absolutePath)
            listOf(spec.resolveSibling("${spec.nameWithoutExtension}_examples")) + ((config as? RalraroConfigV3Impl)?.examplesDirsFor(spec).orEmpty())
        }).map { it.canonicalFile }.distinct()
        val examples = folders.filter { it.isDirectory }.flatMap { folder ->
            folder.walkTopDown().filter { it.isFile && it.extension == "json" }.sortedBy { it.path }.mapNotNull { file ->
                runCatching { readExampleFile(file) }.onFailure { logger.log("Skipping example ${file.path}: ${it.message}") }.getOrNull()
            }.toList()
        }
        val byFeature = examples.groupBy { example ->
            val failures = mutableListOf<String>()
            val owner = features.indexOfFirst { feature ->
                runCatching { feature.matchingStub(example.request, example.response, example.data) }
                    .onFailure { failures += (it as? ContractException)?.report() ?: it.message.orEmpty() }.isSuccess
            }
            if (owner < 0) {
                val message = "Example ${example.filePath} matches no operation:\n${failures.joinToString("\n\n")}"
                if (strict) throw ContractException(message)
                logger.log(message)
            }
            owner
        }
        return features.mapIndexed { index, feature ->
            val stubs = byFeature[index].orEmpty()
            LifecycleHooks.afterLoadingStaticExamples.call(feature, stubs)
            feature to stubs
        }
    }
}

/** An example file as a ScenarioStub, after the registered preprocessors have rewritten its fields. */
fun readExampleFile(file: File): ScenarioStub {
    val raw = parsedJsonValue(file.readText()) as? JSONObjectValue ?: throw ContractException("${file.path} does not hold a JSON object")
    val data = ExamplePreProcessor.processAll(raw.jsonObject, file.path).data
    return exampleFromJson(JSONObjectValue(data)).copy(filePath = file.canonicalPath)
}

fun exampleFromJson(json: JSONObjectValue): ScenarioStub {
    val request = json.jsonObject["http-request"] as? JSONObjectValue ?: throw ContractException("The example has no http-request")
    val response = json.jsonObject["http-response"] as? JSONObjectValue ?: throw ContractException("The example has no http-response")
    fun JSONObjectValue.text(key: String) = jsonObject[key]?.toStringLiteral()
    fun JSONObjectValue.map(key: String) = (jsonObject[key] as? JSONObjectValue)?.jsonObject.orEmpty()
    val query = request.map("query").flatMap { (name, value) ->
        (value as? JSONArrayValue)?.list?.map { name to it.toStringLiteral() } ?: listOf(name to value.toStringLiteral())
    }
    return ScenarioStub(
        request = HttpRequest(request.text("method")?.uppercase(), request.text("path"), request.map("headers").mapValues { it.value.toStringLiteral() },
            request.jsonObject["body"] ?: NoBodyValue, QueryParameters(query), request.map("form-fields").mapValues { it.value.toStringLiteral() }),
        response = HttpResponse(response.text("status")?.toIntOrNull() ?: throw ContractException("The example response has no status"),
            response.map("headers").mapValues { it.value.toStringLiteral() }, response.jsonObject["body"] ?: NoBodyValue),
        data = json.jsonObject["data"] as? JSONObjectValue ?: JSONObjectValue(),
        name = json.text("name"),
    )
}

/** The example file form of a request and its response. */
fun exampleToJson(request: HttpRequest, response: HttpResponse, name: String? = null): JSONObjectValue {
    val requestJson = buildMap<String, Value> {
        put("method", StringValue(request.method ?: "GET"))
        put("path", StringValue(request.path ?: "/"))
        if (request.queryParams.paramPairs.isNotEmpty()) put("query", JSONObjectValue(request.queryParams.asValueMap()))
        if (request.headers.isNotEmpty()) put("headers", JSONObjectValue(request.headers.mapValues { StringValue(it.value) }))
        if (request.formFields.isNotEmpty()) put("form-fields", JSONObjectValue(request.formFields.mapValues { StringValue(it.value) }))
        if (request.body != NoBodyValue) put("body", request.body)
    }
    val responseJson = buildMap<String, Value> {
        put("status", NumberValue(response.status))
        if (response.headers.isNotEmpty()) put("headers", JSONObjectValue(response.headers.mapValues { StringValue(it.value) }))
        if (response.body != NoBodyValue) put("body", response.body)
    }
    return JSONObjectValue(listOfNotNull(name?.let { "name" to StringValue(it) }, "http-request" to JSONObjectValue(requestJson),
        "http-response" to JSONObjectValue(responseJson)).toMap())
}

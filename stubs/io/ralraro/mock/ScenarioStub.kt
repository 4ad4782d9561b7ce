/* Stand-in for the outside library io.ralraro.mock (ScenarioStub): written from this project's callers, called members only.
 * One example of an exchange: a request, its response, and data (values by name, such as path parameters). An example
 * file is the JSON {"name": ..., "http-request": {method, path, query, headers, form-fields, body}, "http-response":
 * {status, headers, body}}; reading one runs its fields through the registered example preprocessors. */
package io.ralraro.mock

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.NoBodyValue
import io.ralraro.core.QueryParameters
import io.ralraro.core.examples.preprocessor.ExamplePreProcessor
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.parsedJsonValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import java.io.File

data class ScenarioStub(
    val request: HttpRequest = HttpRequest(),
    val response: HttpResponse = HttpResponse(),
    val data: JSONObjectValue = JSONObjectValue(),
    val partial: ScenarioStub? = null,
    val name: String? = null,
    val filePath: String? = null,
) {
    /** A partial example states only part of the exchange; the rest comes from the specification. */
    val isPartial: Boolean get() = partial != null

    val nameOrFileName: String? get() = name ?: filePath?.let { File(it).nameWithoutExtension }

    fun withName(name: String): ScenarioStub = copy(name = name)

    fun response(): HttpResponse = response

    /** The example file form. */
    fun toJSON(): JSONObjectValue {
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

    companion object {
        fun readFromFile(file: File): ScenarioStub {
            val raw = parsedJsonValue(file.readText()) as? JSONObjectValue ?: throw ContractException("${file.path} does not hold a JSON object")
            return fromJSON(JSONObjectValue(ExamplePreProcessor.processAll(raw.jsonObject, file.path).data)).copy(filePath = file.canonicalPath)
        }

        fun fromJSON(json: JSONObjectValue): ScenarioStub {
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
    }
}

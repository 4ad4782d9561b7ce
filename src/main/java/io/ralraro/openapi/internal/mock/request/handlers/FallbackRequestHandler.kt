/*
 * The mock's own endpoints that no earlier handler took: GET /_ralraro/test-results lists every
 * exchange served so far (method, path, status, result and example), and any other path under
 * /_ralraro/ gets a 404 instead of reaching the contracts.
 */
package io.ralraro.openapi.internal.mock.request.handlers

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.stub.HttpStubResponse
import io.ralraro.stub.RequestHandler
import io.ralraro.test.TestResultRecord

class FallbackRequestHandler(private val getRecords: () -> List<TestResultRecord>) : RequestHandler {
    override val name: String = "fallback"

    override fun handleRequest(httpRequest: HttpRequest): HttpStubResponse? {
        val path = httpRequest.path ?: return null
        if (!path.startsWith("/_ralraro/")) return null
        if (path != testResultsPath || !httpRequest.method.equals("GET", ignoreCase = true)) {
            return HttpStubResponse(HttpResponse(404, "No mock endpoint at ${httpRequest.method} $path"))
        }
        val records = getRecords().map { record ->
            JSONObjectValue(listOfNotNull<Pair<String, Value>>(
                "method" to StringValue(record.method),
                "path" to StringValue(record.path),
                "status" to NumberValue(record.responseStatus),
                "result" to StringValue(record.result.name),
                record.exampleName?.let { "example" to StringValue(it) },
            ).toMap())
        }
        return HttpStubResponse(HttpResponse(200, mapOf("Content-Type" to "application/json"), JSONArrayValue(records)))
    }

    companion object {
        const val testResultsPath = "/_ralraro/test-results"
    }
}

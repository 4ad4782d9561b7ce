/*
 * The mock's verify endpoint: GET /_ralraro/verify?exampleIds=a,b answers with how many requests
 * each named example has served so far, as {"a": 2, "b": 0}. Other requests are left to the next
 * handler.
 */
package io.ralraro.openapi.internal.mock.request.handlers

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.stub.HttpStubResponse
import io.ralraro.stub.RequestHandler
import io.ralraro.stub.badRequest
import io.ralraro.test.TestResultRecord

class TestResultRequestHandler(private val getRecords: () -> List<TestResultRecord>) : RequestHandler {
    override val name: String = "test-results"

    override fun handleRequest(httpRequest: HttpRequest): HttpStubResponse? {
        // Only a GET whose path equals verifyPath exactly is taken; anything else returns null so
        // the next handler can answer. FallbackRequestHandler answers 404 to every /_ralraro/ path
        // except the test-results one, so this handler must run before it for verify to be
        // reachable.
        if (!httpRequest.method.equals("GET", ignoreCase = true) || httpRequest.path != verifyPath) return null
        // Repeated parameters and comma lists are merged, and blank names are dropped:
        // exampleIds=a, ,b&exampleIds=c yields a, b and c.
        val ids = httpRequest.queryParams.getValues(exampleIdsKey).flatMap { it.split(",") }.map { it.trim() }.filter { it.isNotEmpty() }
        if (ids.isEmpty()) return HttpStubResponse(badRequest("Expected query parameter '$exampleIdsKey' with comma separated example names"))
        // Records without an example name are ignored, so records named a, a and one unnamed
        // record count as {a=2}.
        val counts = getRecords().mapNotNull { it.exampleName }.groupingBy { it }.eachCount()
        // A requested name with no records gets 0, and a name asked for twice appears once because
        // associateWith keeps one key per name.
        val body = JSONObjectValue(ids.associateWith { NumberValue(counts[it] ?: 0) })
        return HttpStubResponse(HttpResponse(200, mapOf("Content-Type" to "application/json"), body))
    }

    companion object {
        const val verifyPath = "/_ralraro/verify"
        const val exampleIdsKey = "exampleIds"
    }
}

/* Stand-in for the outside library io.ralraro.core.log (HTTP exchange log): written from this project's callers, called
 * members only. One request and its response, with the time each was recorded. */
package io.ralraro.core.log

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.stub.HttpStubResponse
import java.time.Instant

class HttpLogMessage : LogMessage {
    private var request: HttpRequest? = null
    private var requestTime: Instant? = null
    private var response: HttpResponse? = null
    private var responseTime: Instant? = null
    private var contractPath: String = ""

    fun addRequestWithCurrentTime(request: HttpRequest) {
        this.request = request
        requestTime = Instant.now()
    }

    fun addResponseWithCurrentTime(response: HttpResponse) {
        this.response = response
        responseTime = Instant.now()
    }

    fun addResponse(stubResponse: HttpStubResponse) {
        addResponseWithCurrentTime(stubResponse.response)
        contractPath = stubResponse.contractPath
    }

    override fun toLogString(): String = listOfNotNull(
        "--------------------",
        request?.let { "Request at $requestTime" + System.lineSeparator() + it.toLogString("  ") },
        response?.let { "Response at $responseTime" + System.lineSeparator() + it.toLogString("  ") },
        contractPath.takeIf { it.isNotEmpty() }?.let { "Contract matched: $it" },
    ).joinToString(System.lineSeparator() + System.lineSeparator())

    override fun toJSONObject(): JSONObjectValue = JSONObjectValue(buildMap<String, Value> {
        request?.let { put("http-request", it.toJSON()); put("requestTime", StringValue(requestTime.toString())) }
        response?.let { put("http-response", it.toJSON()); put("responseTime", StringValue(responseTime.toString())) }
    })
}

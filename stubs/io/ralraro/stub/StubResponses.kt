/* Stand-in for the outside library io.ralraro.stub (answers of a contract mock): written from this project's callers,
 * called members only. A request is answered from the first operation of the features whose request pattern accepts
 * it: by the example whose request it is, else by a response generated from the specification. A request that no
 * operation accepts is answered with 400 and the mismatch report. */
package io.ralraro.stub

import io.ralraro.core.DefaultMismatchMessages
import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.MismatchMessages
import io.ralraro.core.RalraroConfig
import io.ralraro.core.ResponseBuilder
import io.ralraro.core.Result
import io.ralraro.core.Results
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.IgnoreUnexpectedKeys
import io.ralraro.core.value.StringValue

/** One declared status of the operation a request went to: the scenario that accepts the request, if any, and every match result. */
data class ResponseDetails(val feature: Feature, val successResponse: ResponseBuilder?, val results: Results?)

/** The response of the accepting scenario: its example's when the request is an example's, else a generated one. */
@JvmName("generateHttpResponseFromDetails")
fun ResponseDetails.generateHttpResponseFrom(request: HttpRequest, contractBehaviour: Boolean = true): HttpResponse {
    val builder = successResponse ?: throw ContractException(results?.distinctReport().orEmpty())
    return if (contractBehaviour) builder.build() else builder.scenario.httpResponsePattern.generateResponse(builder.scenario.resolver)
}

fun generateHttpResponseFrom(details: ResponseDetails, request: HttpRequest, contractBehaviour: Boolean): HttpResponse =
    details.generateHttpResponseFrom(request = request, contractBehaviour = contractBehaviour)

sealed class StubbedResponseResult {
    abstract val response: HttpStubResponse
}

data class FoundStubbedResponse(override val response: HttpStubResponse) : StubbedResponseResult()

data class NotStubbed(override val response: HttpStubResponse, val result: Result) : StubbedResponseResult()

/** Mismatch wording that says the request, not the specification, is at fault. */
object SpecificationAndRequestMismatchMessages : MismatchMessages by DefaultMismatchMessages {
    override fun mismatchMessage(expected: String, actual: String): String = "Specification expected $expected but request contained $actual"
    override fun expectedKeyWasMissing(keyLabel: String, keyName: String): String = "Specification expected mandatory $keyLabel \"$keyName\" but it was missing in the request"
    override fun unexpectedKey(keyLabel: String, keyName: String): String = "${keyLabel.replaceFirstChar { it.uppercase() }} \"$keyName\" in the request was not in the specification"
    override fun typeMismatch(expectedType: String, actualValue: String?, actualType: String?): String =
        mismatchMessage(expectedType, listOfNotNull(actualType, actualValue).joinToString(" ").ifEmpty { "nothing" })
}

/** The response of the first 2xx (else any) declared status whose scenario accepts the request, from the first feature that has one. */
fun fakeHttpResponse(features: List<Feature>, request: HttpRequest, config: RalraroConfig): StubbedResponseResult {
    val byFeature = features.map { feature ->
        feature to feature.stubResponseMap(request, SpecificationAndRequestMismatchMessages, IgnoreUnexpectedKeys)
            .map { (status, pair) -> status to ResponseDetails(feature, pair.first, pair.second) }
    }
    val matched = byFeature.flatMap { it.second }.filter { it.second.successResponse != null }
    val chosen = matched.firstOrNull { it.first in 200..299 } ?: matched.firstOrNull()
    if (chosen != null) {
        val details = chosen.second
        return FoundStubbedResponse(HttpStubResponse(details.generateHttpResponseFrom(request), contractPath = details.feature.path,
            feature = details.feature, scenario = details.successResponse?.scenario))
    }
    val attempts = byFeature.flatMap { it.second }
    val report = if (attempts.isEmpty()) "No matching REST stub or contract found for method ${request.method} and path ${request.path}"
    else attempts.sortedBy { it.first !in 200..299 }.mapNotNull { it.second.results?.distinctReport() }.filter { it.isNotBlank() }.distinct().joinToString("\n\n")
    return NotStubbed(HttpStubResponse(badRequest(report)), Result.Failure(report))
}

/** The request could not be read from the HTTP call. */
class CouldNotParseRequest(cause: Throwable) : Exception(cause.message, cause)

private const val ralraroResultHeader = "X-Ralraro-Result"

fun badRequest(message: String?): HttpResponse =
    HttpResponse(400, mapOf(ralraroResultHeader to "failure", "Content-Type" to "text/plain"), StringValue(message ?: "Bad request"))

fun internalServerError(message: String?): HttpResponse =
    HttpResponse(500, mapOf(ralraroResultHeader to "failure", "Content-Type" to "text/plain"), StringValue(message ?: "Internal server error"))

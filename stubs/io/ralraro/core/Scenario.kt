/* Stand-in for the outside library io.ralraro.core (Scenario): written from this project's callers, called members only.
 * A scenario is one response of one operation: the request pattern, the response pattern and the resolver of the
 * specification's named schemas, with the specification's examples for it. */
package io.ralraro.core

import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.mock.ScenarioStub

data class OperationMetadata(val operationId: String? = null, val summary: String? = null, val tags: List<String> = emptyList())

/** The query parameter (queryParamKey) that selects which fields a response carries; defaultFields always stay. */
data class AttributeSelectionPattern(val defaultFields: List<String> = emptyList(), val queryParamKey: String = "")

/** A named example of a scenario. */
data class ExampleRow(val name: String, val scenarioStub: ScenarioStub? = null)

data class Scenario(
    override val name: String,
    val httpRequestPattern: HttpRequestPattern,
    val httpResponsePattern: HttpResponsePattern,
    val resolver: Resolver = Resolver(),
    override val ignoreFailure: Boolean = false,
    val operationMetadata: OperationMetadata? = null,
    val attributeSelectionPattern: AttributeSelectionPattern = AttributeSelectionPattern(),
    val exampleRow: ExampleRow? = null,
    val examples: List<ExampleRow> = emptyList(),
) : ScenarioDetailsForResult {
    val method: String get() = httpRequestPattern.method ?: ""
    val path: String get() = httpRequestPattern.httpPathPattern?.path ?: ""
    val status: Int get() = httpResponsePattern.status
    val requestContentType: String? get() = httpRequestPattern.headersPattern.contentType
    val responseContentType: String? get() = httpResponsePattern.headersPattern.contentType

    fun matchesPathStructureAndMethod(request: HttpRequest): Boolean = httpRequestPattern.matchesPathStructureAndMethod(request)

    fun matches(request: HttpRequest, resolver: Resolver = this.resolver): Result =
        httpRequestPattern.matches(request, resolver).let { if (it is Result.Failure) it.updateScenario(this) else it }

    fun matches(response: HttpResponse, resolver: Resolver = this.resolver): Result =
        httpResponsePattern.matches(response, resolver).let { if (it is Result.Failure) it.updateScenario(this) else it }

    /** A request that matches this scenario: its example's request, if it has one, else a generated one. */
    fun generateHttpRequest(): HttpRequest = exampleRow?.scenarioStub?.request ?: httpRequestPattern.generate(resolver)

    /** A response for the request: the response of the example whose request it is, else a generated one. */
    fun generateHttpResponse(request: HttpRequest? = null): HttpResponse {
        val example = request?.let { actual -> examples.firstOrNull { it.scenarioStub?.request?.let { stub -> sameRequest(stub, actual) } == true } }
        return example?.scenarioStub?.response ?: httpResponsePattern.generateResponse(resolver)
    }

    private fun sameRequest(stub: HttpRequest, actual: HttpRequest): Boolean =
        stub.path == actual.path && stub.method.equals(actual.method, ignoreCase = true) &&
            declaredQuery(stub) == declaredQuery(actual) &&
            (stub.body == NoBodyValue || stub.body == bodyValue(httpRequestPattern.body, actual.body, resolver))

    private fun declaredQuery(request: HttpRequest): Set<Pair<String, String>> {
        val names = httpRequestPattern.httpQueryParamPattern.queryPatterns.keys.map { withoutOptionality(it) }.toSet()
        return request.queryParams.paramPairs.filter { it.first in names }.toSet()
    }

    fun resolvedResponseBodyPattern(): Pattern? =
        resolver.withCyclePrevention(httpResponsePattern.body) { resolvedHop(httpResponsePattern.body, it) }.takeIf { it != NoBodyPattern }

    /** The fields named in the attribute-selection query parameter (comma separated), with the default fields. */
    fun fieldsToBeMadeMandatoryBasedOnAttributeSelection(queryParams: QueryParameters): Set<String> {
        if (attributeSelectionPattern.queryParamKey.isBlank() || !queryParams.containsKey(attributeSelectionPattern.queryParamKey)) return emptySet()
        return (attributeSelectionPattern.defaultFields + queryParams.getValues(attributeSelectionPattern.queryParamKey)
            .flatMap { it.split(",") }.map { it.trim() }.filter { it.isNotEmpty() }).toSet()
    }

    /** Replaces each "$lookup(...)" in the request (path, query, headers, body) with its captured value. */
    fun resolveRequestSubstitutions(request: HttpRequest, substitution: Substitution): HttpRequest {
        fun text(value: String) = if (Substitution.isOrContainsLookup(value)) substitution.resolve(value).toStringLiteral() else value
        fun resolve(value: Value): Value = when {
            value is StringValue && Substitution.isOrContainsLookup(value.string) -> substitution.resolve(value.string)
            value is JSONObjectValue -> JSONObjectValue(value.jsonObject.mapValues { resolve(it.value) })
            value is JSONArrayValue -> JSONArrayValue(value.list.map { resolve(it) })
            else -> value
        }
        return request.copy(
            path = request.path?.split("/")?.joinToString("/") { text(it) },
            headers = request.headers.mapValues { text(it.value) },
            queryParams = QueryParameters(request.queryParams.paramPairs.map { it.first to text(it.second) }),
            body = resolve(request.body),
        )
    }

    override fun testDescription(): String {
        val example = exampleRow?.name?.let { " | EX:$it" }.orEmpty()
        return " Scenario: $method $path -> $status$example"
    }

    override fun operationDescription(): String =
        listOfNotNull("$method $path", requestContentType?.let { "($it)" }, "-> $status", responseContentType?.let { "($it)" }).joinToString(" ")

    override fun failureReportSubHeading(): String = exampleRow?.name?.let { "Example: $it" } ?: name
}

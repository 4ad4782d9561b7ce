/* Stand-in for the outside library io.ralraro.core (Feature): written from this project's callers, called members only.
 * A feature is one specification: its scenarios and its examples. A request is answered by matching it against
 * each scenario's request pattern and generating that scenario's response. */
package io.ralraro.core

import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.UnexpectedKeyCheck
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.mock.ScenarioStub
import io.swagger.v3.oas.models.media.Schema

/** A specification of any protocol. */
interface IFeature

/** An example of the specification, under its name. */
data class NamedStub(val name: String, val stub: ScenarioStub)

/** A stub example matched to its scenario. */
data class HttpStubData(val scenario: Scenario?, val request: HttpRequest, val response: HttpResponse, val data: JSONObjectValue = JSONObjectValue())

/** The scenario that answers a request, with what is needed to build its response. */
data class ResponseBuilder(val scenario: Scenario, val request: HttpRequest) {
    val responseBodyPattern: Pattern? get() = scenario.httpResponsePattern.body
    val resolver: Resolver? get() = scenario.resolver
    fun build(): HttpResponse = scenario.generateHttpResponse(request)
}

data class Feature(
    val scenarios: List<Scenario> = emptyList(),
    val name: String,
    val path: String = "",
    val protocol: RalraroProtocol = RalraroProtocol.HTTP,
    val specification: String? = null,
    val externalReferenceFiles: List<String> = emptyList(),
    val inlineNamedStubs: List<NamedStub> = emptyList(),
) : IFeature {
    /** The specification's examples by name. */
    val stubsFromExamples: Map<String, List<Pair<HttpRequest, HttpResponse>>>
        get() = inlineNamedStubs.groupBy({ it.name }, { it.stub.request to it.stub.response })

    /** The scenario whose request and response patterns the example matches; throws with the reasons when none does. */
    fun matchingStub(request: HttpRequest, response: HttpResponse, data: JSONObjectValue = JSONObjectValue()): HttpStubData {
        val candidates = scenarios.filter { it.matchesPathStructureAndMethod(request) }
        if (candidates.isEmpty()) throw ContractException("No operation in $path matches ${request.method} ${request.path}")
        val results = candidates.map { scenario ->
            scenario to Result.fromResults(listOf(scenario.matches(request), scenario.matches(response)))
        }
        results.firstOrNull { it.second.isSuccess() }?.let { return HttpStubData(it.first, request, response, data) }
        val statusMatches = results.filter { it.first.status == response.status }.ifEmpty { results }
        throw ContractException(Results(statusMatches.map { it.second }).distinctReport())
    }

    /** For each status of the operations with the request's path and method: the first scenario that accepts the request, and every match result. */
    fun stubResponseMap(request: HttpRequest, mismatchMessages: MismatchMessages, unexpectedKeys: UnexpectedKeyCheck): Map<Int, Pair<ResponseBuilder?, Results>> =
        scenarios.filter { it.matchesPathStructureAndMethod(request) }.groupBy { it.status }.mapValues { (_, statusScenarios) ->
            val results = statusScenarios.map { scenario ->
                scenario to scenario.matches(request, scenario.resolver.copy(mismatchMessages = mismatchMessages, unexpectedKeyCheck = unexpectedKeys))
            }
            results.firstOrNull { it.second.isSuccess() }?.let { ResponseBuilder(it.first, request) } to Results(results.map { it.second })
        }

    /** The OpenAPI schema of a pattern; named patterns become references to components/schemas. */
    fun toOpenApiSchema(pattern: Pattern): Schema<*> = patternToSchema(pattern)
}

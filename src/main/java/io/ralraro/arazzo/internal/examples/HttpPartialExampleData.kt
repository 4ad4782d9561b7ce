/*
 * Builds one partial HTTP stub example for a workflow step, piling request and response edits onto
 * an immutable ScenarioStub. Each setter returns a new copy rather than changing this one. Path
 * parameters are parked in the stub's data object and only become a concrete path when toExamples
 * runs. toExamples then fills in the status, method, path and Content-Type headers from the
 * Scenario and wraps the result as a named partial stub.
 */
package io.ralraro.arazzo.internal.examples

import io.ralraro.arazzo.internal.support.values.ValueUpdater
import io.ralraro.arazzo.internal.workflow.HttpStep
import io.ralraro.arazzo.internal.workflow.ParameterLocation
import io.ralraro.core.BreadCrumb
import io.ralraro.core.Dictionary
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.mock.ScenarioStub

/**
 * scenario supplies the defaults applied at example time, and scenarioStub holds the edits made so
 * far, starting from an empty stub.
 */
data class HttpPartialExampleData(
    override val step: HttpStep,
    private val scenario: Scenario,
    private val scenarioStub: ScenarioStub = ScenarioStub(),
    override val contextName: String
) : ExampleBatch<HttpStep> {
    /**
     * These are read from the stub whenever an instance is built, and every copy is a new
     * instance, so they always show the latest body set.
     */
    override val requestBody = scenarioStub.request.body
    override val responseBody = scenarioStub.response.body

    override fun toExamples(name: String): List<StepExample<HttpStep>> {
        val partialExample = withContentTypes()
        // The filled-in stub goes in as the partial of a fresh ScenarioStub, which then carries
        // the example name.
        val stub = ScenarioStub(partial = partialExample.scenarioStub).withName(name)
        return listOf(StepExample.HttpExample(name = name, mockData = stub, step = step))
    }

    override fun setRequestBody(value: Value): HttpPartialExampleData = copy(
        scenarioStub = scenarioStub.copy(request = scenarioStub.request.updateBody(value))
    )

    override fun setRequestParameter(name: String, value: Value, location: ParameterLocation): HttpPartialExampleData {
        return when (location) {
            // Query and header values are stored as the value's unformatted string, so the Value's
            // type is not kept in the request.
            ParameterLocation.QUERY -> copy(
                scenarioStub = scenarioStub.copy(request = scenarioStub.request.updateQueryParam(name, value.toUnformattedString()))
            )
            ParameterLocation.HEADER -> copy(
                scenarioStub = scenarioStub.copy(request = scenarioStub.request.updateHeader(name, value.toUnformattedString()))
            )
            ParameterLocation.PATH -> {
                // Path parameters are kept in the stub data until the path is generated
                val crumb = BreadCrumb.PARAM_PATH + name
                // ValueUpdater writes the value at the crumb inside data. If the result is no
                // longer a JSON object, an IllegalStateException is thrown.
                val updatedData = valueUpdater.update(scenarioStub.data, crumb, value) as? JSONObjectValue
                    ?: throw IllegalStateException("Result cannot be cast to expected type: ${JSONObjectValue::class}")
                copy(scenarioStub = scenarioStub.copy(data = updatedData))
            }
            else -> throw IllegalArgumentException("Cannot update request parameter $location")
        }
    }

    override fun setResponseBody(value: Value): HttpPartialExampleData = copy(
        scenarioStub = scenarioStub.copy(response = scenarioStub.response.updateBody(value))
    )

    /**
     * Only response headers can be set; any other location throws IllegalArgumentException.
     */
    override fun setResponseParameter(name: String, value: Value, location: ParameterLocation): HttpPartialExampleData {
        return when (location) {
            ParameterLocation.HEADER -> copy(
                scenarioStub = scenarioStub.copy(
                    response = withResponseHeader(scenarioStub.response, name, value.toUnformattedString())
                )
            )
            else -> throw IllegalArgumentException("Cannot update response parameter $location")
        }
    }

    fun withStatus(status: Int): HttpPartialExampleData {
        // The status is replaced only while it is still 0 or 1000, so a status set earlier wins.
        // For example, 0 with scenario status 201 becomes 201, while 404 stays 404.
        if (scenarioStub.response.status !in listOf(0, 1000)) return this
        return copy(
            scenarioStub = scenarioStub.copy(
                response = scenarioStub.response.copy(status = status)
            )
        )
    }

    /**
     * The order matters: the path is generated before the headers are added, and the method is
     * always overwritten with the scenario's. A response Content-Type replaces any existing header
     * stored under that exact key.
     */
    private fun withContentTypes(): HttpPartialExampleData {
        return this
            .withStatus(scenario.status)
            .withMethod(scenario.method)
            .withGeneratedPath()
            .let { updated ->
                val requestContentType = scenario.requestContentType
                if (requestContentType != null) {
                    updated.setRequestParameter("Content-Type", StringValue(requestContentType), ParameterLocation.HEADER)
                } else {
                    updated
                }
            }
            .let { updated ->
                val responseContentType = contentTypeOf(scenario)
                if (responseContentType != null) {
                    updated.setResponseParameter("Content-Type", StringValue(responseContentType), ParameterLocation.HEADER)
                } else {
                    updated
                }
            }
    }

    // Generates the path from the path parameters held in the stub data, then clears that data
    private fun withGeneratedPath(): HttpPartialExampleData {
        // With no path pattern the stub is returned unchanged, and any path parameters stay in
        // data.
        val pathPattern = scenario.httpRequestPattern.httpPathPattern ?: return this
        // The resolver's dictionary is built from data, so path generation uses the path parameter
        // values set earlier.
        val newPath = pathPattern.generate(
            scenario.resolver.copy(
                dictionary = Dictionary.from(scenarioStub.data.jsonObject)
            )
        )
        // Data is reset to an empty object once the path exists, so the parked parameters are not
        // carried any further.
        return copy(
            scenarioStub = scenarioStub.copy(
                request = scenarioStub.request.copy(path = newPath),
                data = JSONObjectValue(emptyMap())
            )
        )
    }

    private fun withMethod(method: String): HttpPartialExampleData = copy(
        scenarioStub = scenarioStub.copy(
            request = scenarioStub.request.copy(method = method)
        )
    )

    private fun contentTypeOf(scenario: Scenario): String? {
        return scenario.httpResponsePattern.headersPattern.contentType
    }

    private fun withResponseHeader(
        response: HttpResponse,
        name: String,
        value: String
    ): HttpResponse {
        // The headers are copied into a new map so the given response is left untouched, and a
        // header of the same name is replaced.
        val headers = response.headers.toMutableMap()
        headers[name] = value
        return response.copy(headers = headers)
    }

    companion object {
        /**
         * A single ValueUpdater is shared by all instances.
         */
        private val valueUpdater = ValueUpdater()
    }
}

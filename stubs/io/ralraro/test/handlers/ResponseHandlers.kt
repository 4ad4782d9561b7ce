/* Stand-in for the outside library io.ralraro.test.handlers: written from this project's callers, called members only.
 * After a test request is sent, its response passes through the handlers that the ResponseHandlerProvider services on
 * the class path give for the scenario, in order: each handler that accepts the response may replace it (say, by
 * sending the request again) or end the test with a failure. */
package io.ralraro.test.handlers

import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.test.TestExecutor
import java.util.ServiceLoader

interface ResponseHandler {
    fun canHandle(response: HttpResponse): Boolean
    /** The response the test checks from now on, or the failure that ends it. */
    fun handle(request: HttpRequest, response: HttpResponse, executor: TestExecutor): ReturnValue<HttpResponse>
}

interface ResponseHandlerProvider {
    fun handlersFor(feature: Feature, originalScenario: Scenario): List<ResponseHandler>
}

/** Sends a scenario's test request and hands the response to the handlers of every provider. */
fun TestExecutor.executeTest(feature: Feature, scenario: Scenario, request: HttpRequest): ReturnValue<HttpResponse> {
    preExecuteScenario(scenario, request)
    val handlers = ServiceLoader.load(ResponseHandlerProvider::class.java).flatMap { it.handlersFor(feature, scenario) }
    return handlers.fold(HasValue(execute(request)) as ReturnValue<HttpResponse>) { current, handler ->
        if (current is HasValue && handler.canHandle(current.value)) handler.handle(request, current.value, this) else current
    }
}

/*
 * The response handlers that DefaultResponseHandlerProvider gives a scenario's test.
 * RetryResponseHandler sends the request again while the service answers 429 or 503 and the
 * scenario expects another status, waiting as the response's Retry-After asks (else backing off)
 * before each try; after the last try the test fails. LoggingResponseHandler writes the response
 * the test goes on with to the debug log.
 */
package io.ralraro.enterprise.internal.retry

import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.test.TestExecutor
import io.ralraro.test.handlers.ResponseHandler

class RetryResponseHandler(feature: Feature, private val scenario: Scenario) : ResponseHandler {
    override fun canHandle(response: HttpResponse): Boolean =
        response.status in RETRY_STATUSES && response.status != scenario.status

    override fun handle(request: HttpRequest, response: HttpResponse, executor: TestExecutor): ReturnValue<HttpResponse> {
        // The first response's Retry-After sets the wait before the first new try.
        val retrier = LinkRetrier(LinkTarget.ReuseRequest(scenario, request), ::nextStep, fallbackResponse = response)
        return when (val outcome = retrier.execute(executor)) {
            is Outcome.Success -> HasValue(outcome.responseCopy)
            is Outcome.Failure -> HasFailure(outcome.failureValue)
        }
    }

    private fun nextStep(response: HttpResponse): Step<Outcome, HttpResponse> =
        if (canHandle(response)) Step.Continue(response) else Step.Stop(Outcome.Success(response))

    private companion object {
        val RETRY_STATUSES = setOf(429, 503)
    }
}

class LoggingResponseHandler(feature: Feature, private val scenario: Scenario) : ResponseHandler {
    override fun canHandle(response: HttpResponse): Boolean = true

    override fun handle(request: HttpRequest, response: HttpResponse, executor: TestExecutor): ReturnValue<HttpResponse> {
        logger.debug("Response to ${request.method} ${request.path} for ${scenario.name}:${System.lineSeparator()}${response.toLogString("  ")}")
        return HasValue(response)
    }
}

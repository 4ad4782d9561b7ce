/*
 * Retries a link target through a Retrier. Each attempt sends the target's request and lets the
 * continuation turn the response into Stop or Continue, and a Continue's response feeds the next
 * delay. A fallback response, when given, is the context for the initial delay; when attempts run
 * out, the result is a failure naming the link's key.
 */
package io.ralraro.enterprise.internal.retry

import io.ralraro.core.HttpResponse
import io.ralraro.core.Result
import io.ralraro.core.log.logger
import io.ralraro.test.TestExecutor

class LinkRetrier(
    private val link: LinkTarget,
    private val continuation: (HttpResponse) -> Step<Outcome, HttpResponse>,
    private val retrier: Retrier<Outcome, HttpResponse> = Retrier(DelayStrategy.RespectRetryAfter(baseDelay = 1000)),
    private val fallbackResponse: HttpResponse? = null,
) {
    fun execute(executor: TestExecutor): Outcome {
        return retrier.retry(
            operation = ::buildMaxRetriesFailure,
            delayContext = fallbackResponse
        ) { attempt ->
            retryAttempt(executor, attempt)
        }
    }

    private fun buildMaxRetriesFailure(maxRetries: Int): Outcome {
        // For example, "Max retries of 3 exceeded with GET /jobs/7".
        val failure = Result.Failure("Max retries of $maxRetries exceeded with ${link.key}")
        return Outcome.Failure(failure = failure)
    }

    private fun retryAttempt(executor: TestExecutor, attempt: Int): Step<Outcome, HttpResponse> {
        val request = link.request()
        logger.log("Retrying Link (attempt $attempt): ${request.path} ...")
        // Called once per attempt, before every execute.
        executor.preExecuteScenario(link.scenario, request)
        return continuation(executor.execute(request))
    }
}

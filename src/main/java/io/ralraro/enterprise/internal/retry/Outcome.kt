/*
 * Carries a link retry's result: a response on success, or a failure with an optional response.
 * The failure LinkRetrier builds after max retries has no response.
 */
package io.ralraro.enterprise.internal.retry

import io.ralraro.core.HttpResponse
import io.ralraro.core.Result

sealed interface Outcome {
    data class Success(private val response: HttpResponse) : Outcome {
        val responseCopy: HttpResponse get() = response
    }

    data class Failure(
        private val failure: Result.Failure,
        private val response: HttpResponse? = null
    ) : Outcome {
        val failureValue: Result.Failure get() = failure
        val responseValue: HttpResponse? get() = response
    }
}

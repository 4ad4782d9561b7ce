/*
 * Computes retry delays in milliseconds. ExponentialBackOff doubles a base delay with every
 * attempt. RespectRetryAfter prefers the Retry-After header of the given response and falls back
 * to another strategy when the header is absent or cannot be read. initialDelay is zero unless a
 * strategy overrides it.
 */
package io.ralraro.enterprise.internal.retry

import io.ktor.http.HttpHeaders
import io.ktor.http.fromHttpToGmtDate
import io.ralraro.core.HttpResponse
import io.ralraro.core.getCaseInsensitive
import java.time.Instant
import kotlin.math.pow

sealed interface DelayStrategy<T> {
    fun computeDelay(context: DelayStrategyContext<T>): Long
    fun initialDelay(context: DelayStrategyContext<T>): Long = 0L

    data class ExponentialBackOff(private val baseDelay: Long = 1000) : DelayStrategy<Unit> {
        override fun computeDelay(context: DelayStrategyContext<Unit>): Long {
            // With the default base of 1000, attempt 0 gives 1000 and attempt 3 gives 8000.
            return baseDelay * 2.0.pow(context.attempt).toLong()
        }
    }

    data class RespectRetryAfter(
        private val baseDelay: Long = 1000,
        private val fallBackStrategy: DelayStrategy<Unit> = ExponentialBackOff(baseDelay),
    ) : DelayStrategy<HttpResponse> {
        override fun computeDelay(context: DelayStrategyContext<HttpResponse>): Long {
            val retryAfter = parseRetryAfter(context.value)
            return retryAfter ?: fallBackStrategy.computeDelay(DelayStrategyContext(Unit, context.attempt))
        }

        override fun initialDelay(context: DelayStrategyContext<HttpResponse>): Long {
            return parseRetryAfter(context.value) ?: 0L
        }

        // Retry-After holds either a number of seconds or a date; the result is in milliseconds.
        private fun parseRetryAfter(response: HttpResponse?): Long? {
            val retryAfter = response?.headers?.getCaseInsensitive(HttpHeaders.RetryAfter)?.value ?: return null
            val seconds = retryAfter.toLongOrNull()
            // A negative number is not accepted here and falls through to date parsing, which
            // fails, so the fallback strategy is used.
            if (seconds != null && seconds >= 0) {
                // A header value of "120" gives 120000.
                return seconds * 1000
            }

            return runCatching {
                // An HTTP date is tried first and an ISO-8601 instant second. A date already in
                // the past yields 0 rather than a negative delay.
                val futureMillis = runCatching { retryAfter.fromHttpToGmtDate().timestamp }
                    .getOrElse { Instant.parse(retryAfter).toEpochMilli() }
                (futureMillis - Instant.now().toEpochMilli()).coerceAtLeast(0)
            }.getOrNull()
        }
    }
}

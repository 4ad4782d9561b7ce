/*
 * A test request answered with 429 and Retry-After is sent again once the asked-for time has
 * passed, through the response handlers that the service loader finds.
 */
package io.ralraro.enterprise.internal.retry

import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpRequestPattern
import io.ralraro.core.HttpResponse
import io.ralraro.core.HttpResponsePattern
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.HasValue
import io.ralraro.test.TestExecutor
import io.ralraro.test.handlers.executeTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Runs a test through executeTest, with an executor that answers 429 once and then 200.
 */
class RetryResponseHandlerTest {
    @Test
    fun `a 429 is retried after its Retry-After`() {
        // Records the nanoTime of each send, so the test can count retries and measure the wait
        // between them.
        val sentAt = mutableListOf<Long>()
        val executor = object : TestExecutor {
            override fun execute(request: HttpRequest): HttpResponse {
                sentAt += System.nanoTime()
                // Only the first send gets 429 with a Retry-After of 1; every later send gets 200.
                return if (sentAt.size == 1) HttpResponse(429, mapOf("retry-after" to "1")) else HttpResponse(200)
            }
        }
        val scenario = Scenario("get order", HttpRequestPattern(method = "GET"), HttpResponsePattern(status = 200))

        val response = executor.executeTest(Feature(listOf(scenario), "orders"), scenario, HttpRequest("GET", "/orders/7"))

        assertEquals(200, (response as HasValue).value.status)
        // Exactly two sends means a single retry.
        assertEquals(2, sentAt.size)
        // Nanoseconds are turned into milliseconds by integer division, which truncates
        // (999_999_999 ns gives 999). The gap must reach 1000 ms to meet the one-second
        // Retry-After.
        assertTrue((sentAt[1] - sentAt[0]) / 1_000_000 >= 1000, "waited ${(sentAt[1] - sentAt[0]) / 1_000_000} ms")
    }
}

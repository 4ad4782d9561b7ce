/*
 * The outcome of one GraphQL contract test as the reporter records it.
 */
package io.ralraro.graphql.testing

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Result

/**
 * Holds one test's outcome without change: every property is a read-only val, and request and
 * response may be null.
 */
class TestResult private constructor(
    val durationMillis: Long,
    val result: Result,
    val description: String,
    val specification: String,
    val request: HttpRequest?,
    val response: HttpResponse?,
    val testType: String,
) {
    companion object {
        /**
         * Builds a TestResult by passing each argument straight to the private constructor in the
         * same order, so outside the class this is the only way to get one.
         */
        fun create(
            durationMillis: Long,
            result: Result,
            description: String,
            specification: String,
            request: HttpRequest?,
            response: HttpResponse?,
            testType: String,
        ): TestResult = TestResult(durationMillis, result, description, specification, request, response, testType)
    }
}

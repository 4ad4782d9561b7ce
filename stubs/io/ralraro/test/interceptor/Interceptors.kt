/* Stand-in for the outside library io.ralraro.test.interceptor: written from this project's callers, called members
 * only. The ContractTestInterceptor services on the class path may rewrite each test request before it is sent and
 * update the captured values from each response; PassThrough leaves the request or the values as they were. */
package io.ralraro.test.interceptor

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.core.Substitution
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue

sealed class InterceptResult<out T> {
    object PassThrough : InterceptResult<Nothing>()

    class Processed<out T>(val result: ReturnValue<T>) : InterceptResult<T>() {
        constructor(value: T) : this(HasValue(value))
    }
}

interface ContractTestInterceptor {
    fun updateRequest(testScenario: Scenario, originalScenario: Scenario, httpRequest: HttpRequest, substitution: Substitution): InterceptResult<HttpRequest>

    fun updateSubstitution(testScenario: Scenario, originalScenario: Scenario, httpResponse: HttpResponse, substitution: Substitution): InterceptResult<Substitution>
}

/* Stand-in for the outside library io.ralraro.stub.listener: written from this project's callers, called members only.
 * After a mock answers a request it tells each MockEventListener service on the class path what it received, how it
 * answered and from which scenario or example. */
package io.ralraro.stub.listener

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.reporter.model.TestResult
import java.util.ServiceLoader

/** A request as it was before a hook changed it. */
data class PreHookRequest(val originalValue: Any?)

data class MockEvent(
    val request: HttpRequest,
    val requestTime: Long,
    val response: HttpResponse?,
    val responseTime: Long?,
    val scenario: Scenario?,
    val exampleName: String?,
    val result: Result,
    val preHookRequest: PreHookRequest? = null,
) {
    /** The report of a failed match, empty on success. */
    val details: String get() = result.reportString()
    val stubResult: TestResult get() = if (result.isSuccess()) TestResult.Success else TestResult.Failed
}

interface MockEventListener {
    fun onRespond(data: MockEvent)

    companion object {
        fun notifyAll(event: MockEvent) = ServiceLoader.load(MockEventListener::class.java).forEach { runCatching { it.onRespond(event) } }
    }
}

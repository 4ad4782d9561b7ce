/* Stand-in for the outside library io.ralraro.stub (a mock's response): written from this project's callers, called
 * members only. The response a mock gives, with the contract it came from and how long to wait before sending it. */
package io.ralraro.stub

import io.ralraro.core.Feature
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario

data class HttpStubResponse(
    val response: HttpResponse,
    val delayInMilliSeconds: Long? = null,
    val contractPath: String = "",
    val feature: Feature? = null,
    val scenario: Scenario? = null
)

/*
 * Hooks into contract tests so that requests get their substitutions resolved and each response
 * updates the Substitution store. Requests are always reported as Processed and are resolved
 * against the original scenario. For responses, the example's stub response and the actual
 * response are both turned into JSON, then passed to upsertStoreUsing.
 */
package io.ralraro.openapi.internal.interceptor

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.core.Substitution
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.test.interceptor.ContractTestInterceptor
import io.ralraro.test.interceptor.InterceptResult

class StubSubstitutionInterceptor: ContractTestInterceptor {
    override fun updateRequest(
        testScenario: Scenario,
        originalScenario: Scenario,
        httpRequest: HttpRequest,
        substitution: Substitution
    ): InterceptResult<HttpRequest> {
        val processedRequest = originalScenario.resolveRequestSubstitutions(httpRequest, substitution)
        return InterceptResult.Processed(processedRequest)
    }

    override fun updateSubstitution(
        testScenario: Scenario,
        originalScenario: Scenario,
        httpResponse: HttpResponse,
        substitution: Substitution
    ): InterceptResult<Substitution> {
        // Scenarios without an example stub response leave the substitution untouched by passing
        // through.
        val receivable = testScenario.exampleRow?.scenarioStub?.response() ?: return InterceptResult.PassThrough
        return runCatching {
            InterceptResult.Processed(HasValue(
                substitution.upsertStoreUsing(
                    headersToJson(receivable),
                    headersToJson(httpResponse),
                    originalScenario.resolver
                )
            ))
        }.getOrElse {
            // Errors come back as a processed HasException result, so the caller receives the
            // failure as a value instead of an exception.
            InterceptResult.Processed(HasException(it))
        }
    }

    private fun headersToJson(httpResponse: HttpResponse): JSONObjectValue {
        // Header names on both sides are lowercased, so Content-Type and content-type become the
        // same key.
        val responseWithHeadersInLowercase = httpResponse.copy(headers = httpResponse.headers.mapKeys { it.key.lowercase() })
        return responseWithHeadersInLowercase.toJSON()
    }
}

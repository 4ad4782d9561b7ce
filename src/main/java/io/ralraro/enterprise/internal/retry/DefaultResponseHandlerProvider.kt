/*
 * Supplies the response handlers for a scenario: a retry handler followed by a logging handler,
 * both built from the same feature and original scenario.
 */
package io.ralraro.enterprise.internal.retry

import io.ralraro.core.Feature
import io.ralraro.core.Scenario
import io.ralraro.test.handlers.ResponseHandler
import io.ralraro.test.handlers.ResponseHandlerProvider

class DefaultResponseHandlerProvider : ResponseHandlerProvider {
    override fun handlersFor(feature: Feature, originalScenario: Scenario): List<ResponseHandler> {
        // Each call creates new handler instances, so no handler state is shared between
        // scenarios.
        return listOf(
            RetryResponseHandler(feature, originalScenario),
            LoggingResponseHandler(feature, originalScenario),
        )
    }
}

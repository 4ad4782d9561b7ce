/*
 * Rejects scenarios whose HTTP method is outside a fixed set of seven uppercase names.
 */
package io.ralraro.openapi.internal.application.watch

import io.ralraro.core.Scenario

class MethodValidator: ScenarioValidator {
    private val allowedMethods = setOf("GET", "POST", "PUT", "DELETE", "PATCH", "HEAD", "OPTIONS")
    override fun validate(scenario: Scenario): String? {
        // The check is case-sensitive, so "get" fails, and the message names both the method and
        // the path.
        if (scenario.method !in allowedMethods) {
            return "Invalid HTTP method ${scenario.method} in path ${scenario.path}. Supported methods are: ${allowedMethods.joinToString(", ")}"
        }

        return null
    }
}

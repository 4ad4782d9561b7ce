/*
 * Checks a scenario, returning an error message or null when it passes.
 */
package io.ralraro.openapi.internal.application.watch

import io.ralraro.core.Scenario

interface ScenarioValidator {
    fun validate(scenario: Scenario): String?
}

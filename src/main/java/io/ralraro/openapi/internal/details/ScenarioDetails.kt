/*
 * Keeps a fixed copy of a Scenario's reporting fields behind the ScenarioDetailsForResult
 * interface. fromScenario reads each value once, including the three description strings, so the
 * interface methods below return stored text rather than asking the scenario again.
 */
package io.ralraro.openapi.internal.details

import io.ralraro.core.Scenario
import io.ralraro.core.ScenarioDetailsForResult

data class ScenarioDetails(
    override val ignoreFailure: Boolean,
    val method: String,
    override val name: String,
    val path: String,
    val status: Int,
    val testDescription: String,
    val requestContentType: String,
    val responseContentType: String,
    val operationDescription: String,
    val failureReportSubHeading: String,
) : ScenarioDetailsForResult {
    companion object {
        /**
         * A missing request or response content type falls back to application/json, so neither
         * field is ever null; a scenario with no response content type reports application/json.
         */
        fun fromScenario(scenario: Scenario): ScenarioDetails {
            return ScenarioDetails(
                ignoreFailure = scenario.ignoreFailure,
                method = scenario.method,
                name = scenario.name,
                path = scenario.path,
                status = scenario.status,
                testDescription = scenario.testDescription(),
                requestContentType = scenario.requestContentType ?: "application/json",
                responseContentType = scenario.responseContentType ?: "application/json",
                operationDescription = scenario.operationDescription(),
                failureReportSubHeading = scenario.failureReportSubHeading(),
            )
        }
    }

    override fun testDescription(): String {
        return this.testDescription
    }

    override fun operationDescription(): String {
        return this.operationDescription
    }

    override fun failureReportSubHeading(): String {
        return this.failureReportSubHeading
    }
}

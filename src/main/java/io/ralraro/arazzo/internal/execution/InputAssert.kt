/*
 * Assertion tied to a workflow step, optionally to one action, with an expected ActionOutcome and
 * optional failure message. Jackson field annotations pin each JSON property name.
 */
package io.ralraro.arazzo.internal.execution

import com.fasterxml.jackson.annotation.JsonProperty

data class InputAssert(
    @field:JsonProperty("workflowId") val workflowId: String,
    @field:JsonProperty("stepId") val stepId: String,
    @field:JsonProperty("actionId") val actionId: String? = null,
    @field:JsonProperty("expectation") val expectation: ActionOutcome?,
    @field:JsonProperty("failureMessage") val failureMessage: String? = null,
    @field:JsonProperty("callSteps") val callSteps: List<String> = emptyList()
) {
    /**
     * Unlike describeStep, this label takes no retry count and leaves out actionId.
     */
    fun describeForScenario(scenario: String): String = "Input assertion for step '$stepId' in workflow '$workflowId' for scenario '$scenario'"
}

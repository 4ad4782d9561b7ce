/*
 * Holds the outcome of one step action for JSON reports, with each field's Jackson property name
 * fixed.
 */
package io.ralraro.arazzo.internal.report

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.internal.execution.StepOutcome
import io.ralraro.arazzo.internal.workflow.Action
import io.ralraro.arazzo.internal.workflow.SuccessAction

/**
 * The type defaults from the action's class: a SuccessAction gives "onSuccess" and anything else
 * gives "onFailure"; checked starts as false.
 */
data class ActionExecutionResult(
    @field:JsonProperty("action") val action: Action,
    @field:JsonProperty("instruction") val instruction: StepOutcome? = null,
    @field:JsonProperty("type") val type: String = if (action is SuccessAction) "onSuccess" else "onFailure",
    @field:JsonProperty("checked") val checked: Boolean = false
)

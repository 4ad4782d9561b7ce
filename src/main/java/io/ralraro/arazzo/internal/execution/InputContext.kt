/*
 * Builds per-scenario workflow inputs and optional assertions from a step object, and parses
 * scenario names into call steps, a step, an optional action and an expected outcome. of() parses
 * the name with parseFlow, keeps the step fields as inputs, and adds an InputAssert unless the
 * scenario is DEFAULT; toJsonObject nests the inputs under a workflows object.
 */
package io.ralraro.arazzo.internal.execution

import com.fasterxml.jackson.annotation.JsonGetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

internal data class InputContext(
    @field:JsonProperty("contextName") val contextName: String,
    @field:JsonIgnore val workflowInputs: Map<String, Map<String, Value>> = emptyMap(),
    @field:JsonIgnore val workflowAssertions: Map<String, InputAssert> = emptyMap(),
) {
    /**
     * An unknown workflow yields an empty map rather than null.
     */
    fun workflowInputsFor(workflow: String): Map<String, Value> = workflowInputs[workflow].orEmpty()

    fun workflowAssertionFor(workflow: String): InputAssert? = workflowAssertions[workflow]

    /**
     * The shape is {"workflows": {name: {"inputs": {...}}}}, and assertions are left out.
     */
    fun toJsonObject(): JSONObjectValue = JSONObjectValue(mapOf(
        "workflows" to JSONObjectValue(workflowInputs.mapValues { (_, inputs) ->
            JSONObjectValue(mapOf("inputs" to JSONObjectValue(inputs)))
        })
    ))

    /**
     * The serialized name swaps dots for underscores, so "pay.fail" is written as "pay_fail".
     */
    @get:JsonGetter("contextName")
    val sanitizedContextName: String
        get() = contextName.replace(".", "_")

    companion object {
        private const val FAILURE_MESSAGE_KEY = "\$failureMessage"

        fun of(name: String, scenarioName: String, step: JSONObjectValue): InputContext {
            val (callSteps, stepName, target, expectation) = parseFlow(scenarioName)
            val assertion = InputAssert(
                name,
                stepName,
                target,
                expectation,
                step.jsonObject[FAILURE_MESSAGE_KEY]?.toStringLiteral(),
                callSteps
            )
            // The failure message is removed so it is not passed on as a workflow input.
            val inputs = step.jsonObject.minus(FAILURE_MESSAGE_KEY)
            val workflowInputs = mapOf(name to inputs)
            // A DEFAULT scenario supplies inputs only, with nothing to assert.
            val workflowAssertions = if (scenarioName != "DEFAULT") mapOf(name to assertion) else emptyMap()
            return InputContext(scenarioName, workflowInputs, workflowAssertions)
        }

        /** Parses a scenario name of the form `callStep/.../stepId[.actionId][.expectation]`. */
        fun parseFlow(scenario: String): InputAssertionPath {
            val parts = scenario.split('/')
            // Empty segments, as in "a//b" or a leading slash, are rejected.
            if (parts.any { it.isEmpty() }) throw IllegalArgumentException("Invalid scenario name '$scenario'.")
            val callSteps = parts.dropLast(1)
            val target = parts.last().split('.')
            val (step, action, expectation) = when (target.size) {
                1 -> Triple(target[0], null, ActionOutcome.PASS)
                2 -> {
                    // A second part is first matched against the outcomes, ignoring case:
                    // "pay.fail" gives step pay with FAIL, while "pay.card" gives action card with
                    // PASS.
                    val expectation = ActionOutcome.entries.find { it.name.equals(target[1].uppercase(), true) }
                    if (expectation != null) Triple(target[0], null, expectation)
                    else Triple(target[0], target[1], ActionOutcome.PASS)
                }
                3 -> {
                    // With three parts the last must name an outcome: "cart/pay.card.skip" gives
                    // call step cart, step pay, action card and SKIP.
                    val expectation = ActionOutcome.entries.find { it.name.equals(target[2], true) }
                        ?: throw IllegalArgumentException("Unknown expectation '${target[2]}'. Expected one of: ${ActionOutcome.entries.joinToString(", ")}.")
                    Triple(target[0], target[1], expectation)
                }
                else -> throw IllegalArgumentException("Invalid scenario name '$scenario'.")
            }
            return InputAssertionPath(callSteps, step, action, expectation)
        }
    }
}

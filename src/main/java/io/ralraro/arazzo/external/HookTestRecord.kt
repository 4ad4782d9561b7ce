/*
 * Models the outcome of one Arazzo workflow step and pairs its request and response payloads with
 * display labels. When interactions were recorded, both label methods number each interaction from
 * one and ignore the single request and response fields. Otherwise they return a one-element list
 * whose label marks workflow call inputs or outputs, or is null for a plain step.
 */
package io.ralraro.arazzo.external

import io.ralraro.core.Result
import io.ralraro.reporter.model.TestResult

/**
 * Result of executing a single Arazzo workflow step (or nested workflow call).
 *
 * The normal step request is stored as at most one [RequestType]. Workflow calls carry the caller inputs in
 * [RequestType.WorkflowCallInputs] and callee outputs in [ResponseType.WorkflowCallOutputs], while
 * [workflowCall] holds the workflow call details.
 */
data class HookTestRecord(
    val name: String,
    val workflow: String,
    val step: String,
    val request: RequestType? = null,
    val requestTime: Long? = null,
    val response: ResponseType? = null,
    val responseTime: Long? = null,
    // When present, these take precedence over request/response for labelling.
    val interactions: List<InteractionResult> = emptyList(),
    val testResult: TestResult,
    val result: Result,
    val workflowCall: WorkflowCallDetails? = null
) {
    /**
     * Example: interactions labelled Login and Fetch give "1. Login Request" and "2. Fetch
     * Request". A null request with workflowCall set still gets "Workflow inputs".
     */
    fun requestsWithLabels(): List<Pair<RequestType?, String?>> {
        if (interactions.isNotEmpty()) {
            return interactions.mapIndexed { index, interaction ->
                interaction.request to "${index + 1}. ${interaction.label} Request"
            }
        }
        return listOf(
            request to when (request) {
                is RequestType.WorkflowCallInputs -> "Workflow inputs"
                null if workflowCall != null -> "Workflow inputs"
                else -> null
            }
        )
    }

    fun responsesWithLabels(): List<Pair<ResponseType?, String?>> {
        if (interactions.isNotEmpty()) {
            return interactions.mapIndexed { index, interaction ->
                val label = if (interaction.response != null) "${index + 1}. ${interaction.label} Response" else null
                interaction.response to label
            }
        }
        return listOf(
            response to when (response) {
                is ResponseType.WorkflowCallOutputs -> "Workflow outputs"
                null if workflowCall != null -> "Workflow outputs"
                else -> null
            }
        )
    }
}

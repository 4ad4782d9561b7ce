/*
 * Holds one workflow's id, its result text and the scenario records nested under it, in list
 * order, serialized by Jackson under those names.
 */
package io.ralraro.arazzo.internal.report

import com.fasterxml.jackson.annotation.JsonProperty

internal data class ArazzoWorkflowOutputWorkflow(
    @field:JsonProperty("id")
    val id: String,
    @field:JsonProperty("result")
    val result: String,
    @field:JsonProperty("scenarios")
    val scenarios: List<ArazzoWorkflowOutputScenario>
)

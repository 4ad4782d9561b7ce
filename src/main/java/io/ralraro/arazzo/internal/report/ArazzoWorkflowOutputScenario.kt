/*
 * Holds one scenario's name, its result text and its named outputs, whose values may be null,
 * serialized by Jackson under those names.
 */
package io.ralraro.arazzo.internal.report

import com.fasterxml.jackson.annotation.JsonProperty

internal data class ArazzoWorkflowOutputScenario(
    @field:JsonProperty("name")
    val name: String,
    @field:JsonProperty("result")
    val result: String,
    @field:JsonProperty("outputs")
    val outputs: Map<String, Any?>
)

/*
 * Holds one spec's report document. JsonProperty on the backing fields fixes the serialized names.
 */
package io.ralraro.arazzo.internal.report

import com.fasterxml.jackson.annotation.JsonProperty

internal data class ArazzoWorkflowOutputDocument(
    @field:JsonProperty("specPath") val specPath: String,
    @field:JsonProperty("result") val result: String,
    @field:JsonProperty("workflows") val workflows: List<ArazzoWorkflowOutputWorkflow>,
)

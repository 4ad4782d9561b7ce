/*
 * Names the workflow to call and its source, read from matching JSON keys.
 */
package io.ralraro.arazzo.external

import com.fasterxml.jackson.annotation.JsonProperty

data class WorkflowCallDetails(
    @JsonProperty("workflowId") val workflowId: String,
    @JsonProperty("source") val source: String
)

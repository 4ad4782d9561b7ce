/*
 * Evidence that one API operation was exercised in a report: the operation and its test result.
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class TestOperationEvidence(
    @JsonProperty("operation") val operation: String,
    @JsonProperty("result") val result: String,
)

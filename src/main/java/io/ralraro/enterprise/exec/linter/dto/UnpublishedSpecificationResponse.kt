/*
 * The Insights delivery state of one specification: pending, retrying, blocked or rejected, the
 * attempts made and the last failure, left out when there is none.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.annotation.JsonInclude

@JsonInclude(JsonInclude.Include.NON_NULL)
data class UnpublishedSpecificationResponse(
    val specId: String,
    val state: String,
    val attempts: Int,
    val lastFailure: SafeStatusFailureResponse?,
)

/*
 * Pairs a success criterion with whether it held, serialised by Jackson under the keys criteria
 * and satisfied.
 */
package io.ralraro.arazzo.internal.execution

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.internal.workflow.SuccessCriterion

data class CriteriaResult(
    @field:JsonProperty("criteria")
    val criteria: SuccessCriterion,
    @field:JsonProperty("satisfied")
    val satisfied: Boolean
)

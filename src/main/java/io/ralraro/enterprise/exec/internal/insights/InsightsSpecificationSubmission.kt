/*
 * Names one specification in a report submission by id, path and profile, all required strings
 * with fixed JSON keys.
 */
package io.ralraro.enterprise.exec.internal.insights

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Specification entry included in a report submission.
 */
data class InsightsSpecificationSubmission
	@JsonCreator
	constructor(
		@param:JsonProperty("specId")
		@field:JsonProperty("specId")
		val specId: String,
		@param:JsonProperty("specPath")
		@field:JsonProperty("specPath")
		val specPath: String,
		@param:JsonProperty("profile")
		@field:JsonProperty("profile")
		val profile: String,
	)

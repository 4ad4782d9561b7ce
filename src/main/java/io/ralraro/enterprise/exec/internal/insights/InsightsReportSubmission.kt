/*
 * Carries a report as raw JSON together with the specifications it came from and its repository
 * and build details, under fixed JSON property names. toInsightsReportOptions copies these onto
 * command options and derives the CI flag from whether a build id is present.
 */
package io.ralraro.enterprise.exec.internal.insights

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.reporter.commands.InsightsReportOptions
import io.ralraro.reporter.dto.LintServerRalraroMetadata

/**
 * Insights report submitted together with its source specifications.
 */
data class InsightsReportSubmission
	/**
	 * Jackson builds instances through this constructor, and the matching field annotations keep
	 * the same keys when serializing.
	 */
	@JsonCreator
	constructor(
		@param:JsonProperty("requestId")
		@field:JsonProperty("requestId")
		val requestId: String,
		@param:JsonProperty("report")
		@field:JsonProperty("report")
		val report: JsonNode,
		@param:JsonProperty("specifications")
		@field:JsonProperty("specifications")
		val specifications: List<InsightsSpecificationSubmission>,
		@param:JsonProperty("repoId")
		@field:JsonProperty("repoId")
		val repoId: String,
		@param:JsonProperty("repoName")
		@field:JsonProperty("repoName")
		val repoName: String?,
		@param:JsonProperty("repoUrl")
		@field:JsonProperty("repoUrl")
		val repoUrl: String,
		@param:JsonProperty("branchName")
		@field:JsonProperty("branchName")
		val branchName: String,
		@param:JsonProperty("buildId")
		@field:JsonProperty("buildId")
		val buildId: String?,
		@param:JsonProperty("runAttempt")
		@field:JsonProperty("runAttempt")
		val runAttempt: String?,
		@param:JsonProperty("metadata")
		@field:JsonProperty("metadata")
		val metadata: Map<String, String>,
		@param:JsonProperty("configPath")
		@field:JsonProperty("configPath")
		val configPath: String,
		@param:JsonProperty("ralraroMetadata")
		@field:JsonProperty("ralraroMetadata")
		val ralraroMetadata: LintServerRalraroMetadata? = null,
	) {
		/**
		 * Converts this submission to command-level Insights options.
		 */
		fun toInsightsReportOptions(): InsightsReportOptions {
			val options =
				InsightsReportOptions().apply {
					// A present buildId marks the run as CI: buildId "17" gives true, and null
					// gives false.
					ci = this@InsightsReportSubmission.buildId != null
					repoId = this@InsightsReportSubmission.repoId
					repoName = this@InsightsReportSubmission.repoName
					repoUrl = this@InsightsReportSubmission.repoUrl
					branchName = this@InsightsReportSubmission.branchName
					// This is a fresh mutable copy, so later edits to the options' metadata do not
					// reach this submission's map.
					metadata = this@InsightsReportSubmission.metadata.toMutableMap()
					ralraroMetadata = this@InsightsReportSubmission.ralraroMetadata
				}
			// Build id and run attempt are copied only when a build id exists, so a runAttempt
			// without a buildId is dropped.
			if (buildId != null) {
				options.buildId = buildId
				options.runAttempt = runAttempt
			}
			return options
		}
	}

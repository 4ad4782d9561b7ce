/* Stand-in for the outside library io.ralraro.reporter (dto): written from this project's callers, called members only.
 * Lint server details sent along with an insights report. */
package io.ralraro.reporter.dto

data class LintServerRalraroMetadata(
    val requestId: String,
    val commitSha: String?,
    val repoUrl: String?,
    val linterVersion: String,
    val specifications: List<LinterSpecificationMetadata>,
)

data class LinterSpecificationMetadata(val specId: String, val specPath: String, val profile: String?)

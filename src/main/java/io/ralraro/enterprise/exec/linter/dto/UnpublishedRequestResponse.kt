/*
 * A lint request whose Insights report is not delivered yet: its id, repository, build and the
 * delivery state of each specification.
 */
package io.ralraro.enterprise.exec.linter.dto

data class UnpublishedRequestResponse(
    val requestId: String,
    val repoUrl: String,
    val buildId: String?,
    val specifications: List<UnpublishedSpecificationResponse>,
)

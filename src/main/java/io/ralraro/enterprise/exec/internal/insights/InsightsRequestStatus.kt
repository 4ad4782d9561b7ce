package io.ralraro.enterprise.exec.internal.insights

/**
 * Aggregate status for an insights report request and all of its source specifications.
 */
data class InsightsRequestStatus(
    val requestId: String,
    val repoUrl: String,
    val buildId: String?,
    val specifications: List<InsightsReportStatus>,
)

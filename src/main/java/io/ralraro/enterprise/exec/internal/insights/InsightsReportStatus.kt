/*
 * Per-spec delivery status with an attempt count and the time and reason of the last failure, both
 * null by default.
 */
package io.ralraro.enterprise.exec.internal.insights

import java.time.Instant

data class InsightsReportStatus(
    val specId: String,
    val state: ReportDeliveryState,
    val attemptCount: Int,
    val lastFailureAt: Instant? = null,
    val lastFailureReason: String? = null
)

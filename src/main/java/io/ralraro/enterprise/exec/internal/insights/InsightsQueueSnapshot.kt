/*
 * Immutable view of queue state: delivery time, published counts, unpublished reports and capacity
 * usage, with capacity fields defaulting to the shared defaults.
 */
package io.ralraro.enterprise.exec.internal.insights

import java.time.Instant

data class InsightsQueueSnapshot(
    val state: String,
    val lastSuccessfulDeliveryAt: Instant?,
    val publishedReportCount: Long,
    val publishedBatchCount: Long,
    val unpublishedReports: List<InsightsRequestStatus>,
    val admissionPausedForCapacity: Boolean = false,
    val capacityBytes: Long = DEFAULT_CAPACITY_BYTES,
    val occupiedBytes: Long = 0,
    val capacityThresholdPercent: Int = DEFAULT_THRESHOLD_PERCENT
)

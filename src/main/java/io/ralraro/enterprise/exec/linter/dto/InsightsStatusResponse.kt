/*
 * Jackson-bound status report: a state string, the queue's status, the last delivery time, counts
 * of published, rejected and batched reports, and the reports not yet published.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Null fields are left out when serialized, so lastDeliveredAt is absent from the JSON until it is
 * set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class InsightsStatusResponse @JsonCreator constructor(
    @JsonProperty("state") val state: String,
    @JsonProperty("queue") val queue: InsightsQueueStatusResponse,
    @JsonProperty("lastDeliveredAt") val lastDeliveredAt: String?,
    @JsonProperty("publishedReportCount") val publishedReportCount: Long,
    @JsonProperty("rejectedReportCount") val rejectedReportCount: Long,
    @JsonProperty("publishedBatchCount") val publishedBatchCount: Long,
    @JsonProperty("unpublishedReports") val unpublishedReports: List<UnpublishedRequestResponse>,
)

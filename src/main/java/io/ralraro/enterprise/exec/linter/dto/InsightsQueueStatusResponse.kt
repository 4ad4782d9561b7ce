/*
 * A snapshot of the insights queue: its capacity in megabytes, its threshold and free capacity as
 * preformatted strings rather than numbers, a report count, and whether admission is paused.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

public data class InsightsQueueStatusResponse
    /**
     * Every property is required and non-null, and with no JsonInclude rule all five are always
     * written.
     */
    @JsonCreator
    constructor(
        @param:JsonProperty("capacityInMb") @field:JsonProperty("capacityInMb") val capacityInMb: Double,
        @param:JsonProperty("capacityThreshold") @field:JsonProperty("capacityThreshold") val capacityThreshold: String,
        @param:JsonProperty("freeCapacity") @field:JsonProperty("freeCapacity") val freeCapacity: String,
        @param:JsonProperty("reportCount") @field:JsonProperty("reportCount") val reportCount: Long,
        @param:JsonProperty("admissionPaused") @field:JsonProperty("admissionPaused") val admissionPaused: Boolean
)

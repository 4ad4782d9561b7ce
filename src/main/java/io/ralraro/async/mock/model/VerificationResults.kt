/*
 * Outcomes of checking the message counts of an async mock: per channel, and for all channels.
 */
package io.ralraro.async.mock.model

data class SnapshotVerificationResult(val success: Boolean, val errors: List<String> = emptyList())

data class ChannelDeltaVerificationResult(
    val success: Boolean,
    val channel: String,
    val expectedDeltaCount: Int,
    val actualDeltaCount: Int,
    val errors: List<String>,
)

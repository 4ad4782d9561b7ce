/*
 * Records, for each named channel, the messages present when tracking starts, and later reports
 * how many messages have arrived on that channel since. `startTracking` stores a baseline snapshot
 * per channel from the supplied message list. The counting and verification methods read the
 * supplier again and subtract each baseline from the current per-channel count. `verify` then
 * checks every delta against its expected value and collects mismatch messages. All access to the
 * snapshot map is synchronized on the map itself, so tracking and counting can run from different
 * threads.
 */
package io.ralraro.async.internal.mock

import io.ralraro.async.constants.newLine
import io.ralraro.async.internal.message.AsyncMessage
import io.ralraro.async.mock.model.ChannelDeltaVerificationResult
import io.ralraro.async.mock.model.SnapshotVerificationResult

class ChannelSnapshotTracker(
    private val messageSupplier: () -> List<AsyncMessage>
) {
    /**
     * Keeps one snapshot per channel in insertion order, and also serves as the lock. Tracking a
     * channel again replaces its earlier snapshot.
     */
    private val trackedSnapshots = linkedMapOf<String, TrackedSnapshot>()

    /**
     * `startTracking` always sets `expectedDeltaCount` to 0, so `verify` expects no new messages
     * on any tracked channel.
     */
    private data class TrackedSnapshot(
        val channel: String,
        val expectedDeltaCount: Int,
        val baselineMessages: List<AsyncMessage>
    )

    fun messageCount(): Int = messageSupplier().size

    /**
     * `includeMessage` receives each message's index in the supplier's full list, before grouping,
     * and decides whether that message belongs to the baseline. The result maps each channel to
     * its baseline size, which is 0 when the channel has no messages yet.
     */
    fun startTracking(
        channelKeys: List<String>,
        includeMessage: (Int, AsyncMessage) -> Boolean = { _, _ -> true }
    ): Map<String, Int> =
        synchronized(trackedSnapshots) {
            val messages = messageSupplier()
                .filterIndexed(includeMessage)
                .groupBy { it.channel }

            // Duplicate keys collapse, so each channel is snapshotted and returned once.
            channelKeys.distinct().associateWith { channelKey ->
                val currentMessages = messages[channelKey] ?: emptyList()
                trackedSnapshots[channelKey] = TrackedSnapshot(
                    channel = channelKey,
                    expectedDeltaCount = 0,
                    baselineMessages = currentMessages
                )
                currentMessages.size
            }
        }

    fun deltaCountsByChannel(channelKeys: List<String>): Map<String, Int> =
        computeDeltas(channelKeys).associate { it.channel to it.actualDeltaCount }

    fun filteredDeltaCounts(
        channelKeys: List<String>,
        matches: (AsyncMessage) -> Boolean
    ): Map<String, Int> {
        // The snapshots and the message list are read under one lock so they describe the same
        // moment; the counting after that works on those local copies.
        val (snapshots, allMessages) = synchronized(trackedSnapshots) {
            val snapshots = selectSnapshots(channelKeys)
            snapshots to messageSupplier()
        }

        val relevantKeys = snapshots.map { it.channel }.toSet()
        val currentCounts = allMessages.asSequence()
            .filter { it.channel in relevantKeys && matches(it) }
            .groupBy { it.channel }
            .mapValues { it.value.size }

        // Matching messages already present when the snapshot was taken are not part of the delta
        return snapshots.associate { snapshot ->
            val existingOverlap = snapshot.baselineMessages.count(matches)
            // For example, if 2 matching messages were in the baseline and 5 match now, the delta
            // is 3.
            snapshot.channel to computeDelta(snapshot, currentCounts, existingOverlap)
        }
    }

    fun verify(): SnapshotVerificationResult = aggregateResults(computeDeltas())

    fun expectedCounts(): Map<String, Int> =
        synchronized(trackedSnapshots) { trackedSnapshots.mapValues { it.value.expectedDeltaCount } }

    /**
     * An empty key list selects every tracked snapshot.
     */
    private fun computeDeltas(channelKeys: List<String> = emptyList()): List<ChannelDeltaVerificationResult> =
        synchronized(trackedSnapshots) {
            val currentCounts = countByChannel()
            selectSnapshots(channelKeys).map { buildDeltaResult(it, currentCounts) }
        }

    private fun countByChannel(predicate: (AsyncMessage) -> Boolean = { true }): Map<String, Int> =
        messageSupplier().asSequence()
            .filter(predicate)
            .groupBy { it.channel }
            .mapValues { it.value.size }

    /**
     * By default the whole baseline is subtracted: a baseline of 3 with 5 current messages gives
     * 2. The result can be negative if the supplier now returns fewer messages.
     */
    private fun computeDelta(
        snapshot: TrackedSnapshot,
        currentCounts: Map<String, Int>,
        existingOverlapCount: Int = snapshot.baselineMessages.size
    ): Int = (currentCounts[snapshot.channel] ?: 0) - existingOverlapCount

    /**
     * Returns null when the delta equals the expected count; otherwise it returns a two-line
     * message naming the channel, the expected count and the actual count.
     */
    private fun describeMismatch(snapshot: TrackedSnapshot, currentCounts: Map<String, Int>): String? {
        val actual = computeDelta(snapshot, currentCounts)
        if (actual == snapshot.expectedDeltaCount) return null

        return buildString {
            append("Expected ")
            append(snapshot.expectedDeltaCount)
            append(" on channel ")
            append(snapshot.channel)
            append(" but received ")
            append(actual)
            append(".")
            append(newLine)
            append("Refer to Message Count Report to verify the message counts on different channels.")
        }
    }

    private fun buildDeltaResult(
        snapshot: TrackedSnapshot,
        currentCounts: Map<String, Int>
    ): ChannelDeltaVerificationResult {
        val actual = computeDelta(snapshot, currentCounts)
        val errors = listOfNotNull(describeMismatch(snapshot, currentCounts))
        return ChannelDeltaVerificationResult(
            errors.isEmpty(),
            snapshot.channel,
            snapshot.expectedDeltaCount,
            actual,
            errors
        )
    }

    /**
     * Throws `NoSuchElementException` for any requested channel that has no snapshot.
     */
    private fun selectSnapshots(channelKeys: List<String>): List<TrackedSnapshot> =
        synchronized(trackedSnapshots) {
            if (channelKeys.isEmpty()) {
                trackedSnapshots.values.toList()
            } else {
                channelKeys.map { channelKey ->
                    trackedSnapshots[channelKey]
                        ?: throw NoSuchElementException("No active snapshot found for channel '$channelKey'")
                }
            }
        }

    /**
     * The result succeeds only when no channel produced an error; on failure the errors are listed
     * in channel order.
     */
    private fun aggregateResults(results: List<ChannelDeltaVerificationResult>): SnapshotVerificationResult {
        val errors = results.flatMap { it.errors }
        return if (errors.isEmpty()) SnapshotVerificationResult(true)
        else SnapshotVerificationResult(false, errors)
    }
}

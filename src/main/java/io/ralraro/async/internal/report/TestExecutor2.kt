/*
 * The message count report of an async mock: for each channel, the messages received and, for the
 * channels a snapshot tracks, how many new ones were expected, printed when the mock stops.
 */
package io.ralraro.async.internal.report

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLog
import io.ralraro.async.consoleLogWithTag

class TestExecutor2(
    private val countsByTopic: Map<String, Int>,
    private val expectedCounts: Map<String, Int>,
    private val mode: ExecutionMode,
) {
    fun writeReport() {
        val channels = (countsByTopic.keys + expectedCounts.keys).sorted()
        consoleLogWithTag("Message Count Report", mode)
        if (channels.isEmpty()) consoleLog("No message was received.")
        channels.forEach { channel ->
            val expected = expectedCounts[channel]?.let { ", expected new since snapshot: $it" }.orEmpty()
            consoleLog("  $channel: received ${countsByTopic[channel] ?: 0}$expected")
        }
    }
}

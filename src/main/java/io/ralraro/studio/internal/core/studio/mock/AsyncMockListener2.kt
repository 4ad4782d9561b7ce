/*
 * Converts async mock events into DATA messages saved in the session store under sessionKey. Each
 * event publishes one AsyncMockServerEvent built from its own channel. If the event carries a
 * response with a non-blank topic, a second event is published for the representation matched to
 * that topic, always reported as covered and "Success". Listeners are called once for each
 * published event. No registration filter is applied, and the coroutine scope is created per
 * instance rather than injected.
 */
package io.ralraro.studio.internal.core.studio.mock

import io.ralraro.async.internal.operation.exchange.ChannelAction
import io.ralraro.async.mock.AsyncMockEvent
import io.ralraro.async.mock.AsyncMockListener
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.model.TestResult
import io.ralraro.studio.internal.core.studio.session.MessageType
import io.ralraro.studio.internal.core.studio.session.MockMessage
import io.ralraro.studio.internal.core.studio.session.SessionStore
import io.ralraro.studio.internal.core.studio.session.mock.MockSession
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import io.ralraro.studio.internal.core.studio.dto.mock.AsyncMockServerEvent
import io.ralraro.studio.internal.core.studio.dto.mock.MockData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class AsyncMockListener2(
    override val mockId: String,
    private val store: SessionStore,
    private val dataMatcher: DataMatcher,
    private val sessionKey: String,
    private val listeners: MutableList<(MockData, DataRepresentation) -> Unit> = mutableListOf(),
) : AsyncMockListener, MockSession {
    /**
     * Every listener instance owns its own IO-dispatched scope, which publish and stop launch
     * their saves on, one at a time in launch order.
     */
    private val scope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))

    private val json = Json { encodeDefaults = true }

    fun addListener(listener: (MockData, DataRepresentation) -> Unit) {
        listeners.add(listener)
    }

    override fun onEvent(event: AsyncMockEvent) {
        val representation = DataRepresentation.AsyncApiDataRepresentation.from(event)
        val id = this@AsyncMockListener2.dataMatcher.idOf(representation)

        // MissingInSpec gives MISSING_IN_SPEC and "Failed"; any other stubResult gives COVERED and
        // its enum constant name, for example "Success".
        val serverEvent = AsyncMockServerEvent(
            id = id,
            full = event.channelDto.operation(),
            url = event.channelDto.channelAddress,
            action = event.channelDto.action.value,
            coverageStatus = if (event.stubResult == TestResult.MissingInSpec) CoverageStatus.MISSING_IN_SPEC.value else CoverageStatus.COVERED.value,
            result = if (event.stubResult == TestResult.MissingInSpec) "Failed" else (event.stubResult as Enum<*>).name,
        )
        // Listeners are called after the server event is built and before it is published.
        listeners.forEach { listener -> listener(MockData(event, event.stubResult), representation) }
        this@AsyncMockListener2.publish(
            MockMessage(mockId, MessageType.DATA, json.encodeToString(serverEvent))
        )

        // A reply on a topic is reported as a further event for the matching channel,
        // preferring a send operation on that channel over any operation on it.
        event.response?.topic?.takeIf { it.isNotBlank() }?.let { topic ->
            val matchingRepresentation =
                (dataMatcher.find { it.matchesSendChannel(topic) }
                    ?: dataMatcher.find { it.matchesChannel(topic) }) as? DataRepresentation.AsyncApiDataRepresentation
            // Because let is inline, this return exits onEvent itself, so a topic with no async
            // representation matched produces no second event.
            if (matchingRepresentation == null) return

            // The id, operation, channel and action all come from the matched representation, not
            // from the incoming event.
            val id = this@AsyncMockListener2.dataMatcher.idOf(matchingRepresentation)

            val serverEvent = AsyncMockServerEvent(
                id = id,
                full = matchingRepresentation.operation,
                url = matchingRepresentation.channel,
                action = matchingRepresentation.action,
                coverageStatus = CoverageStatus.COVERED.value,
                result = "Success",
            )

            // Listeners get the original event's MockData paired with the matched representation.
            listeners.forEach { listener -> listener(MockData(event, event.stubResult), matchingRepresentation) }

            this@AsyncMockListener2.publish(
                MockMessage(mockId, MessageType.DATA, json.encodeToString(serverEvent))
            )
        }
    }

    /**
     * True only for an async representation on exactly this channel whose action equals the SEND
     * value, e.g. topic "orders" matches a send on "orders" but not a receive on it.
     */
    private fun DataRepresentation.matchesSendChannel(channel: String): Boolean {
        return this is DataRepresentation.AsyncApiDataRepresentation && this.channel == channel && this.action == ChannelAction.SEND.value
    }

    private fun DataRepresentation.matchesChannel(channel: String): Boolean {
        // The safe cast makes non-async representations yield null, which never equals the
        // channel, so they never match.
        return (this as? DataRepresentation.AsyncApiDataRepresentation)?.channel == channel
    }

    override fun publish(message: MockMessage) {
        scope.launch { store.save(sessionKey, message) }
    }

    /**
     * The END message goes through its own launched coroutine, like every data message.
     */
    override fun stop() {
        scope.launch {
            store.save(sessionKey, MockMessage(mockId, MessageType.END, "Mock stopped"))
        }
    }

}

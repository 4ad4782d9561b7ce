/*
 * Broker clients of the async runs. An AsyncClient publishes messages, subscribes to topics and
 * runs one exchange (publish a request, then wait for its reply and judge it); a ConsumerClient
 * also tells, through its ConsumptionWatcher, which messages it had consumed when it last drained.
 * The clients speak the in-memory broker's protocol; ServerEntry and ServerTopics name a broker and
 * the topics a run uses on it.
 */
package io.ralraro.async.internal.client

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.internal.client.admin.AdminClient
import io.ralraro.async.internal.exchange.model.ExchangeBuilder
import io.ralraro.async.internal.exchange.model.ExchangeSpec
import io.ralraro.async.internal.message.AsyncMessage
import io.ralraro.async.internal.runner.TimeoutConfig
import io.ralraro.async.internal.spec.AsyncSpecification
import io.ralraro.async.internal.spec.ChannelResolver
import io.ralraro.async.internal.spec.ExecutionContext2
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.value.StringValue
import java.io.Closeable
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The accessor functions return the same values as the properties they name.
 */
data class ServerEntry(val protocol: String, val host: String, val ctx: ExecutionContext2) {
    fun protocol(): String = protocol
    fun host(): String = host
    fun ownerContext(): ExecutionContext2 = ctx
}

data class ServerTopics(val server: ServerEntry, val topics: Set<String>)

/** Where a message stands in its broker's log of a topic. */
data class ConsumptionBoundary(val host: String, val topic: String, val offset: Long)

/**
 * responseMessage is the reply that arrived. It is null when the exchange has no reply or none
 * came in time.
 */
data class ExecutionResult(val result: Result, val responseMessage: AsyncMessage?)

/**
 * consumedAt reflects only the most recent drainFor, so a drain must come first for it to give
 * answers.
 */
interface ConsumptionWatcher {
    fun drainFor(duration: Duration)
    /** Whether the message at the boundary was consumed by the last drain; null when this watcher cannot tell. */
    fun consumedAt(boundary: ConsumptionBoundary): Boolean?
}

interface ConsumerClient {
    fun watcher(): ConsumptionWatcher
}

interface AsyncClient : Closeable {
    fun protocol(): AsyncProtocol
    fun subscribe(host: String, mode: ExecutionMode, topic: String, onMessage: (AsyncMessage) -> Unit)
    fun publish(spec: ExchangeSpec, exchange: ExchangeBuilder, message: AsyncMessage)
    fun execute(spec: ExchangeSpec, exchange: ExchangeBuilder, message: AsyncMessage): ExecutionResult
    fun shutdown()
    override fun close() = shutdown()

    companion object {
        // Only the protocol, url, timeout and resolver are used. The protocol name must match a
        // known one, ignoring case, or AsyncProtocol.from throws.
        fun create(
            protocol: String,
            url: String,
            mode: ExecutionMode,
            resolver: Resolver,
            useDefaultExternalConfigs: Boolean,
            timeout: TimeoutConfig,
            externalConfig: AsyncExternalConfig,
            config: RalraroConfig,
            baseCtx: AsyncSpecification,
        ): AsyncClient = BrokerClient(AsyncProtocol.from(protocol), url, timeout, resolver)

        /** A client for the server that the specification reaches the exchange's channel on. */
        fun create(
            spec: ExchangeSpec,
            timeoutConfig: TimeoutConfig,
            resolver: Resolver,
            specification: AsyncSpecification,
            executionMode: ExecutionMode,
            externalConfiguration: AsyncExternalConfig,
            ralraroConfig: RalraroConfig,
        ): AsyncClient {
            // The first resolved server is used; if none resolves for the channel, first() throws.
            val server = ChannelResolver.resolve(specification, setOf(spec.channelName), ralraroConfig, executionMode).first().server
            return create(server.protocol, server.host, executionMode, resolver, true, timeoutConfig, externalConfiguration, ralraroConfig, specification)
        }

        fun createAdmin(protocol: String, host: String, mode: ExecutionMode, spec: AsyncSpecification, config: RalraroConfig): AdminClient =
            AdminClient.connect(AsyncProtocol.from(protocol), host)
    }
}

/**
 * The connection opens lazily on first use, and every message it hands back goes to dispatch.
 * Callbacks are held per topic in concurrent collections, so they can be added and removed while
 * dispatch is iterating them.
 */
internal class BrokerClient(
    private val protocol: AsyncProtocol,
    private val host: String,
    private val timeout: TimeoutConfig,
    private val resolver: Resolver,
) : AsyncClient, ConsumerClient {
    private val opened = lazy { BrokerConnection(host).also { it.onMessage = ::dispatch } }
    private val connection by opened
    private val callbacks = ConcurrentHashMap<String, CopyOnWriteArrayList<(AsyncMessage) -> Unit>>()
    private val watcher = Watcher()

    override fun protocol(): AsyncProtocol = protocol

    override fun subscribe(host: String, mode: ExecutionMode, topic: String, onMessage: (AsyncMessage) -> Unit) {
        // Only the callback that makes a topic's list one long sends a subscribe. After every
        // callback has been removed, the next one counts as first again and resends it.
        val first = callbacks.computeIfAbsent(topic) { CopyOnWriteArrayList() }.let { it.add(onMessage); it.size == 1 }
        if (first) connection.send(wireObject("op" to "subscribe", "topic" to topic))
    }

    override fun publish(spec: ExchangeSpec, exchange: ExchangeBuilder, message: AsyncMessage) {
        // A text payload goes as its plain string, so it is not quoted a second time; other
        // payloads go in their compact form.
        val payload = message.payload.let { if (it is StringValue) it.string else it.toUnformattedString() }
        connection.send(wireObject("op" to "publish", "topic" to spec.channelName, "id" to message.id, "headers" to message.headers, "payload" to payload))
    }

    override fun execute(spec: ExchangeSpec, exchange: ExchangeBuilder, message: AsyncMessage): ExecutionResult {
        // Without a reply the exchange is only a publish, and it always succeeds.
        val reply = exchange.reply ?: return publish(spec, exchange, message).let { ExecutionResult(Result.Success(), null) }
        val replies = LinkedBlockingQueue<AsyncMessage>()
        val collect: (AsyncMessage) -> Unit = { replies.offer(it) }
        // Subscribing to the reply channel before publishing keeps a quick reply from slipping
        // past unseen.
        subscribe(host, exchange.mode, reply.channelName, collect)
        try {
            publish(spec, exchange, message)
            // The wait lasts at most the reply timeout, for example 10000 ms, and only the first
            // reply in the queue is judged.
            val received = replies.poll(timeout.replyTimeoutInMilliseconds, TimeUnit.MILLISECONDS)
                ?: return ExecutionResult(Result.Failure("No reply arrived on channel '${reply.channelName}' within ${timeout.replyTimeoutInMilliseconds} ms", breadCrumb = "reply"), null)
            val results = reply.messages.map { it.matches(received, resolver) }
            // The first reply message that matches wins. When none matches, the first message's
            // failure is reported, and the reply is tagged with the schema at the chosen result's
            // index.
            val result = results.firstOrNull { it is Result.Success } ?: results.first()
            return ExecutionResult(result.breadCrumb("reply"), received.withSchema(reply.messages[results.indexOf(result)]))
        } finally {
            // The collector is removed whether the wait succeeded, timed out or threw.
            callbacks[reply.channelName]?.remove(collect)
        }
    }

    override fun watcher(): ConsumptionWatcher = watcher

    override fun shutdown() {
        // Shutting down a client that never used its connection does not open one.
        if (opened.isInitialized()) connection.close()
    }

    /**
     * Header values are read as text, and the boundary records this host, the topic and the
     * broker's offset, for example offset 7 on "orders". Callbacks for the topic run in order
     * within this call.
     */
    private fun dispatch(node: JsonNode) {
        val topic = node.path("topic").asText()
        val headers = node.path("headers").properties().associate { it.key to it.value.asText() }
        val message = AsyncMessage(
            topic, headers, AsyncMessage.payloadFromText(node.path("payload").asText()), id = node.path("id").asText(""),
            boundary = ConsumptionBoundary(host, topic, node.path("offset").asLong()),
        )
        callbacks[topic]?.forEach { it(message) }
    }

    private inner class Watcher : ConsumptionWatcher {
        /**
         * Each drain replaces the map whole, so readers always see one drain's answer.
         */
        @Volatile private var drained: Map<String, Long> = emptyMap()

        // Asks the broker how far each subscribed topic reaches; its answer comes after every message before it was handled.
        override fun drainFor(duration: Duration) {
            // With no answer within the duration, the previous drain's map stays.
            val answer = connection.request(wireObject("op" to "offsets", "topics" to callbacks.keys.toList()), duration.toMillis()) ?: return
            drained = answer.path("offsets").properties().associate { it.key to it.value.asLong() }
        }

        /**
         * Gives null for another host's message, or for a topic the last drain did not report.
         * Otherwise a message counts as consumed when its offset is below the reported one: under
         * a reported 5, offset 4 is consumed and offset 5 is not.
         */
        override fun consumedAt(boundary: ConsumptionBoundary): Boolean? =
            if (boundary.host != host) null else drained[boundary.topic]?.let { boundary.offset < it }
    }
}

/*
 * One TCP connection to a broker that speaks the in-memory broker's protocol: one JSON object per
 * line. Requests (ping, offsets) are answered in order on the same connection; messages of
 * subscribed topics arrive as "message" lines and go to onMessage on the reading thread, one after
 * the other, so a reply to a request is read only after every message sent before it was handled.
 */
package io.ralraro.async.internal.client

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import io.ralraro.core.log.logger
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

internal val wireMapper = ObjectMapper()

internal fun wireObject(vararg entries: Pair<String, Any?>): ObjectNode = wireMapper.valueToTree(mapOf(*entries))

/** "host:port" as its two parts; a missing port is the protocol's default. */
internal fun hostAndPort(host: String, defaultPort: Int = 9092): Pair<String, Int> {
    val address = host.substringAfter("://").substringBefore('/')
    val port = address.substringAfterLast(':', "").toIntOrNull()
    return (if (port == null) address else address.substringBeforeLast(':')) to (port ?: defaultPort)
}

internal class BrokerConnection(host: String, connectTimeoutMillis: Int = 2000) : Closeable {
    private val socket = Socket().apply { hostAndPort(host).let { (name, port) -> connect(InetSocketAddress(name, port), connectTimeoutMillis) } }
    private val writer = socket.getOutputStream().bufferedWriter()
    private val replies = LinkedBlockingQueue<JsonNode>()
    private val requestLock = Any()
    @Volatile var onMessage: (JsonNode) -> Unit = {}

    init {
        thread(isDaemon = true, name = "broker-connection-$host") {
            runCatching {
                socket.getInputStream().bufferedReader().lineSequence().forEach { line ->
                    val node = wireMapper.readTree(line)
                    if (node.path("op").asText() == "message") {
                        try {
                            onMessage(node)
                        } catch (e: Throwable) {
                            logger.log(e, "A message on '${node.path("topic").asText()}' could not be handled")
                        }
                    } else {
                        replies.offer(node)
                    }
                }
            }.onFailure { e ->
                if (!socket.isClosed) logger.log(e, "The connection to '$host' stopped reading")
            }
        }
    }

    fun send(node: JsonNode) = synchronized(writer) {
        writer.write(wireMapper.writeValueAsString(node))
        writer.newLine()
        writer.flush()
    }

    /** Sends a request and waits for its answer; null when none comes in time. */
    fun request(node: JsonNode, timeoutMillis: Long): JsonNode? = synchronized(requestLock) {
        replies.clear()
        send(node)
        replies.poll(timeoutMillis, TimeUnit.MILLISECONDS)
    }

    override fun close() = socket.close()
}

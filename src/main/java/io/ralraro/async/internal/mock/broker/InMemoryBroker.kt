/*
 * A message broker that lives in this process and listens on local ports. It keeps every topic's
 * messages in order (a message's offset is its place in the topic), hands each published message
 * to the connections subscribed to its topic, and answers pings and offset requests. With a log
 * directory it also appends every message to <topic>.log there. Its protocol is one JSON object
 * per line (see BrokerConnection).
 */
package io.ralraro.async.internal.mock.broker

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import io.ralraro.async.internal.client.wireMapper
import io.ralraro.async.internal.client.wireObject
import java.io.Closeable
import java.io.File
import java.io.Writer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class InMemoryBroker(val protocol: String, val host: String, ports: List<Int>, private val logDir: File?) : Closeable {
    /**
     * reuseAddress is set before bind so a port still held by a recently closed socket can be
     * bound again. A failed bind throws out of the constructor.
     */
    private val servers = ports.map { port -> ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(host, port)) } }
    private val topics = HashMap<String, MutableList<JsonNode>>()
    private val subscribers = HashMap<String, MutableSet<Writer>>()
    /**
     * Accept threads add sockets and serve threads remove them while close may be iterating, which
     * a copy-on-write list allows.
     */
    private val sockets = CopyOnWriteArrayList<Socket>()

    /**
     * The ports actually bound; a requested port of 0 shows here as the one the system chose.
     */
    val ports: List<Int> get() = servers.map { it.localPort }

    init {
        // Creating the directory up front lets each append in handle succeed.
        logDir?.mkdirs()
        servers.forEach { server ->
            thread(isDaemon = true, name = "in-memory-broker-${server.localPort}") {
                while (!server.isClosed) {
                    // accept throws once the server socket is closed, and that ends the loop.
                    val socket = runCatching { server.accept() }.getOrNull() ?: break
                    sockets += socket
                    // One thread per connection, so a slow client does not hold up accepting
                    // others.
                    thread(isDaemon = true, name = "in-memory-broker-client") { serve(socket) }
                }
            }
        }
    }

    private fun serve(socket: Socket) {
        val writer = socket.getOutputStream().bufferedWriter()
        // Reads until end of stream or the first error. A line that is not JSON also ends the
        // connection, because runCatching wraps the whole loop.
        runCatching { socket.getInputStream().bufferedReader().lineSequence().forEach { handle(writer, wireMapper.readTree(it)) } }
        // Drops this writer from every topic so later publishes do not write to a finished
        // connection.
        synchronized(this) { subscribers.values.forEach { it.remove(writer) } }
        sockets -= socket
        runCatching { socket.close() }
    }

    /**
     * Requests from all connections are handled one at a time. This keeps offsets and subscriber
     * sets consistent and gives each topic's messages offsets in the order they were handled.
     */
    @Synchronized
    private fun handle(writer: Writer, request: JsonNode) {
        val topic = request.path("topic").asText()
        when (request.path("op").asText()) {
            "ping" -> writer.send(wireObject("op" to "pong"))
            "create" -> request.path("topics").forEach { topics.getOrPut(it.asText()) { mutableListOf() } }
            "subscribe" -> subscribers.getOrPut(topic) { linkedSetOf() }.add(writer)
            "offsets" -> writer.send(wireObject("op" to "offsets", "offsets" to request.path("topics").associate { it.asText() to (topics[it.asText()]?.size ?: 0) }))
            "publish" -> {
                // Publishing to a topic that was never created creates it.
                val log = topics.getOrPut(topic) { mutableListOf() }
                // The request is copied and relabelled "message" so BrokerConnection passes it to
                // onMessage. Its offset is the list size before adding: the third message gets 2.
                val message = (request.deepCopy() as ObjectNode).put("op", "message").put("offset", log.size)
                log.add(message)
                // Characters other than letters, digits, dot, underscore and hyphen become
                // underscores, so "orders/new" logs to orders_new.log.
                logDir?.let { File(it, "${topic.replace(Regex("[^A-Za-z0-9._-]"), "_")}.log").appendText(wireMapper.writeValueAsString(message) + "\n") }
                subscribers[topic]?.forEach { it.send(message) }
            }
        }
    }

    /**
     * runCatching keeps a failed write to one client from aborting handle for the others.
     */
    private fun Writer.send(node: JsonNode) = runCatching {
        write(wireMapper.writeValueAsString(node))
        write("\n")
        flush()
    }

    override fun close() {
        // Closing the servers ends the accept loops; closing the sockets ends each serve read,
        // which then runs its cleanup.
        servers.forEach { runCatching { it.close() } }
        sockets.forEach { runCatching { it.close() } }
    }
}

object InMemoryBrokerFactory {
    /**
     * A null logDir means messages are kept in memory only, with no log files.
     */
    fun create(brokerProtocol: String, host: String, ports: List<Int>, logDir: String?): InMemoryBroker =
        InMemoryBroker(brokerProtocol, host, ports, logDir?.let(::File))
}

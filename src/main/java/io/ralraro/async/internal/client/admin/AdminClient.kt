/*
 * Administers a broker: tells whether it answers, and creates the topics a run needs.
 */
package io.ralraro.async.internal.client.admin

import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.internal.client.BrokerConnection
import io.ralraro.async.internal.client.wireObject

interface AdminClient : AutoCloseable {
    fun isRunning(): Boolean
    fun createTopics(topics: List<String>)
    override fun close()

    companion object {
        // Whatever protocol is passed, the client talks to host over the JSON-line protocol of
        // BrokerConnection.
        fun connect(protocol: AsyncProtocol, host: String): AdminClient = BrokerAdminClient(host)
    }
}

private class BrokerAdminClient(private val host: String) : AdminClient {
    private var connection: BrokerConnection? = null

    /**
     * The connection opens on first use and is then reused. A failed connect throws to the caller:
     * isRunning turns that into false, while createTopics lets it through.
     */
    private fun connection(): BrokerConnection = connection ?: BrokerConnection(host).also { connection = it }

    /**
     * True only when a reply with op "pong" arrives within 2000 ms. A failed connect, a timeout
     * (null) or any other reply gives false.
     */
    override fun isRunning(): Boolean = runCatching { connection().request(wireObject("op" to "ping"), 2000)?.path("op")?.asText() == "pong" }.getOrDefault(false)

    /**
     * The broker sends nothing back for "create", so this only sends and does not wait.
     */
    override fun createTopics(topics: List<String>) = connection().send(wireObject("op" to "create", "topics" to topics))

    /**
     * Nothing to close if no call ever opened a connection.
     */
    override fun close() {
        connection?.close()
    }
}

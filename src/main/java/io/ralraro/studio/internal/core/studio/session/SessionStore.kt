/*
 * The studio session's message channels: mocks, the proxy and the server publish JSON messages
 * under a session key, and the studio reads each channel back in order. A DATA message carries an
 * event; END closes a mock's stream.
 */
package io.ralraro.studio.internal.core.studio.session

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

enum class MessageType { DATA, END }

data class MockMessage(val id: String, val type: MessageType, val text: String)

fun interface SessionStore {
    fun save(key: String, message: MockMessage)
}

/** Keeps every message of every channel in memory. */
class InMemorySessionStore : SessionStore {
    private val channels = ConcurrentHashMap<String, MutableList<MockMessage>>()

    override fun save(key: String, message: MockMessage) {
        channels.computeIfAbsent(key) { CopyOnWriteArrayList() }.add(message)
    }

    fun messages(key: String): List<MockMessage> = channels[key].orEmpty().toList()
}

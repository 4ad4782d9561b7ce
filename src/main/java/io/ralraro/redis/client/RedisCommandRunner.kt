/*
 * Builds Redis commands and sends them over a single connection, which the client also uses. A
 * caller sets the key and arguments through the fluent setters first. A set, increment or list
 * call then builds the command text and writes it. Shutdown releases the client before the
 * connection.
 */
package io.ralraro.redis.client

import io.ralraro.redis.internal.client.transport.api.RedisClient
import io.ralraro.redis.internal.client.transport.api.RedisClientApi
import io.ralraro.redis.internal.client.transport.connection.RedisConnection
import io.ralraro.redis.internal.client.transport.connection.RedisConnectionImpl
import io.ralraro.redis.internal.client.transport.connection.protocol.commands.IncrCommandBuilder
import io.ralraro.redis.internal.client.transport.connection.protocol.commands.ListCommandBuilder
import io.ralraro.redis.internal.client.transport.connection.protocol.commands.SetCommandBuilder

class RedisCommandRunner(host: String = "localhost", port: Int = 6379) {
    private val connection: RedisConnection = RedisConnectionImpl()
    private val client: RedisClientApi = RedisClient(host, port, connection)

    /**
     * Both must be set through withKey and withArguments before any set, increment or list call,
     * or lateinit access throws. They persist across calls, so later commands reuse them until
     * they are replaced.
     */
    private lateinit var key: String
    private lateinit var arguments: Array<String>

    /**
     * Sends raw command text as given, ignoring the stored key and arguments.
     */
    fun sendCommand(command: String) {
        connection.sendCommand(command)
    }

    fun withKey(key: String): RedisCommandRunner {
        this.key = key
        return this
    }

    fun withArguments(args: Array<String>): RedisCommandRunner {
        this.arguments = args
        return this
    }

    fun setValue(value: String) {
        val commandBuilder = SetCommandBuilder()

        val command: String = commandBuilder
            .withKey(key)
            .withArguments(arguments)
            .withValue(value)
            .build()

        connection.sendCommand(command)
    }

    /**
     * Puts a backslash before each backslash and each double quote before sending, so a"b becomes
     * a\"b and a\b becomes a\\b.
     */
    fun setEscapedValue(value: String) {
        this.setValue(value.replace("\\", "\\\\").replace("\"", "\\\""))
    }

    fun sendNumber(value: Long) {
        val commandBuilder = IncrCommandBuilder()

        val command: String = commandBuilder
            .withKey(key)
            .withArguments(arguments)
            .withValue(value)
            .build()

        connection.sendCommand(command)
    }

    fun appendValues(values: Array<String>) {
        val commandBuilder = ListCommandBuilder()

        val command: String = commandBuilder
            .withKey(key)
            .withArguments(arguments)
            .withValues(values)
            .build()

        connection.sendCommand(command)
    }

    /**
     * Clears data through the client API rather than by sending command text over the connection.
     */
    fun flush() {
        client.flushAll()
    }

    /**
     * Disconnects the client before closing the connection that it shares.
     */
    fun shutdown() {
        client.disconnect()
        connection.close()
    }
}

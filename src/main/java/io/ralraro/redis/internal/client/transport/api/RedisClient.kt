/*
 * A Redis client over a RedisConnection, which it connects to host and port when built.
 */
package io.ralraro.redis.internal.client.transport.api

import io.ralraro.redis.internal.client.transport.connection.RedisConnection

interface RedisClientApi {
    fun flushAll()

    fun disconnect()
}

class RedisClient(host: String, port: Int, private val connection: RedisConnection) : RedisClientApi {
    init {
        connection.connect(host, port)
    }

    override fun flushAll() {
        connection.sendCommand("FLUSHALL")
    }

    override fun disconnect() {
        connection.sendCommand("QUIT")
    }
}

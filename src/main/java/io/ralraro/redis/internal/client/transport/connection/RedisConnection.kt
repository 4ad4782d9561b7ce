/*
 * One TCP connection to a Redis server. sendCommand takes a command as text (words separated by spaces, a word in
 * double quotes may hold spaces and \" escapes), sends it as a RESP array and returns the reply as text; an error
 * reply throws.
 */
package io.ralraro.redis.internal.client.transport.connection

import java.io.BufferedInputStream
import java.net.Socket

interface RedisConnection {
    fun connect(host: String, port: Int)

    fun sendCommand(command: String): String

    fun close()
}

class RedisConnectionImpl : RedisConnection {
    private var socket: Socket? = null
    private lateinit var input: BufferedInputStream
    private val word = Regex(""""((?:\\.|[^"\\])*)"|(\S+)""")

    override fun connect(host: String, port: Int) {
        socket = Socket(host, port).also { input = BufferedInputStream(it.getInputStream()) }
    }

    @Synchronized
    override fun sendCommand(command: String): String {
        val socket = checkNotNull(socket) { "Not connected to Redis" }
        val words = word.findAll(command).map { match -> match.groups[1]?.value?.replace(Regex("""\\(.)"""), "$1") ?: match.value }.toList()
        val bytes = words.map { it.toByteArray() }
        val out = socket.getOutputStream()
        out.write("*${bytes.size}\r\n".toByteArray())
        bytes.forEach { out.write("$${it.size}\r\n".toByteArray() + it + "\r\n".toByteArray()) }
        out.flush()
        return reply()
    }

    private fun reply(): String {
        val line = line()
        return when (line.firstOrNull()) {
            '-' -> throw IllegalStateException("Redis replied ${line.drop(1)}")
            '$' -> line.drop(1).toInt().let { size -> if (size < 0) "" else String(input.readNBytes(size)).also { line() } }
            '*' -> List(maxOf(line.drop(1).toInt(), 0)) { reply() }.joinToString("\n")
            else -> line.drop(1)
        }
    }

    private fun line(): String = generateSequence { input.read().takeIf { it >= 0 } }.takeWhile { it != '\n'.code }
        .map { it.toChar() }.joinToString("").removeSuffix("\r")

    override fun close() {
        socket?.close()
        socket = null
    }
}

/*
 * The Redis mock answers the commands its mock file describes with the responses given there (string, long, array,
 * error) and any other command as an in-memory Redis, here SETs sent by the project's own Redis client, one holding
 * quotes and backslashes.
 */
package io.ralraro.redis

import io.ralraro.core.lifecycle.NoOpShutdownRegistrar
import io.ralraro.redis.client.RedisCommandRunner
import io.ralraro.redis.internal.client.mock.RedisMockRunner
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import redis.clients.jedis.Jedis
import redis.clients.jedis.exceptions.JedisDataException
import java.io.File
import java.net.ServerSocket

class RedisMockTest {
    /**
     * JUnit injects a fresh temp folder into this field before each test.
     */
    @TempDir
    lateinit var dir: File

    @Test
    fun `the mock answers as its mock file says and like Redis otherwise`() {
        // Each entry pairs a command name and its exact parameters with a typed response. The four
        // entries cover the string, long, array and error types.
        val mockFile = dir.resolve("users.redis.json").apply {
            writeText(
                """[
                  {"operation": {"operation": "GET", "params": ["user:1"]}, "response": {"type": "string", "value": "Jane"}},
                  {"operation": {"operation": "INCR", "params": ["visits"]}, "response": {"type": "long", "value": 41}},
                  {"operation": {"operation": "LRANGE", "params": ["queue", "0", "-1"]},
                   "response": {"type": "array", "value": [{"type": "string", "value": "a"}, {"type": "string", "value": "b"}]}},
                  {"operation": {"operation": "GET", "params": ["broken"]}, "response": {"type": "error", "value": "ERR mocked failure"}}
                ]"""
            )
        }
        // A free port is found by binding to 0 and closing the socket again.
        val port = ServerSocket(0).use { it.localPort }
        val mock = RedisMockRunner(NoOpShutdownRegistrar)
        // parseArgs only fills the runner's options from the mock file path and port. Serving
        // starts with the start call on the next line.
        CommandLine(mock).parseArgs(mockFile.path, "--port", "$port")
        mock.start(null)
        // The client connects only after readiness is confirmed.
        runBlocking { mock.checkReadiness() }
        try {
            // use closes the Jedis connection when the block ends.
            Jedis("localhost", port).use { jedis ->
                assertEquals("Jane", jedis.get("user:1"))
                // A fresh Redis would answer 1 to INCR. Getting 41 shows the mocked response wins.
                assertEquals(41L, jedis.incr("visits"))
                assertEquals(listOf("a", "b"), jedis.lrange("queue", 0, -1))
                // An error-typed response reaches the client as a Redis error, which Jedis throws
                // as JedisDataException carrying the same text.
                assertEquals("ERR mocked failure", assertThrows<JedisDataException> { jedis.get("broken") }.message)

                // No mock entry covers SET or GET on note, so both are handled in memory. The
                // project's client is shut down before the value is read back through Jedis.
                RedisCommandRunner("localhost", port).apply { withKey("note").withArguments(emptyArray()).setValue("hello world") }.shutdown()
                assertEquals("hello world", jedis.get("note"))
                // The Kotlin escapes produce the text say "hi" C:\dir\ with two quotes and three
                // backslashes, one of them last.
                val quoted = "say \"hi\" C:\\dir\\"
                // The value goes through setEscapedValue. It must read back byte for byte, with no
                // escaping left in the stored value.
                RedisCommandRunner("localhost", port).apply { withKey("path").withArguments(emptyArray()).setEscapedValue(quoted) }.shutdown()
                assertEquals(quoted, jedis.get("path"))
            }
        } finally {
            // Closing runs in finally so the port is released even when an assertion fails.
            mock.close()
        }
    }
}

/*
 * Buffers bytes until a newline and then parses the finished line with Jackson. The whole line,
 * with a newline added back, goes to one of the two targets, which is flushed at once. Every write
 * ends in the locked single-byte write, and close sends any last line that has no newline.
 */
package io.ralraro.enterprise.exec.internal.jsonrpc

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.ByteArrayOutputStream
import java.io.OutputStream

// Splits the written output into lines: JSON-RPC 2.0 messages go to jsonRpcTarget, every other line to otherTarget.
class JsonRpcOutputStream(
    private val jsonRpcTarget: OutputStream,
    private val otherTarget: OutputStream,
) : OutputStream() {
    private val buffer = ByteArrayOutputStream()

    @Synchronized
    override fun write(value: Int) {
        // The newline is never buffered, so flushLine adds a fresh one after the routed line.
        if (value == '\n'.code) {
            flushLine()
        } else {
            buffer.write(value)
        }
    }

    @Synchronized
    override fun write(bytes: ByteArray, offset: Int, length: Int) {
        for (index in offset until offset + length) {
            write(bytes[index].toInt())
        }
    }

    @Synchronized
    override fun flush() {
        jsonRpcTarget.flush()
        otherTarget.flush()
    }

    @Synchronized
    override fun close() {
        if (buffer.size() > 0) flushLine()
        flush()
    }

    private fun flushLine() {
        val line = buffer.toByteArray()
        buffer.reset()

        // The bytes are decoded only for this check and are written unchanged.
        if (line.toString(Charsets.UTF_8).isJsonRpc()) {
            jsonRpcTarget.write(line)
            jsonRpcTarget.write('\n'.code)
            jsonRpcTarget.flush()
        } else {
            otherTarget.write(line)
            otherTarget.write('\n'.code)
            otherTarget.flush()
        }
    }

    private fun String.isJsonRpc() = runCatching {
        val value = mapper.readTree(this)
        // A line qualifies only as an object with jsonrpc "2.0" plus a method or an id. For
        // example, {"jsonrpc":"2.0","id":1,"result":0} qualifies, while text that is not JSON
        // makes readTree throw and gives false.
        value.isObject && value.path("jsonrpc").asText() == "2.0" && (value.has("method") || value.has("id"))
    }.getOrDefault(false)

    private companion object {
        val mapper = ObjectMapper()
    }
}

/*
 * Turns a mocked Redis answer into the reply jedis-mock sends, by the answer's type: long (an integer), string (a bulk
 * string), array (bulk strings), error, null and ok; any other type is refused with an error reply. A legacy answer
 * is sent as plain bulk strings (an array as an array of them, null as null); a streaming answer is published as a
 * message on the channel the operation's first parameter names.
 */
package io.ralraro.redis.client.stub.commands.dispatch

import com.github.fppt.jedismock.datastructures.Slice
import com.github.fppt.jedismock.server.Response
import io.ralraro.redis.protocol.RedisRequest

object CommandDispatcher {
    private fun bulk(text: String): Slice = Response.bulkString(Slice.create(text))

    private fun array(request: RedisRequest): Slice = Response.array(request.args.map(::bulk))

    fun handlers(): Map<String, (RedisRequest) -> Slice> = mapOf(
        RedisRequest.TYPE_LONG to { Response.integer(it.key.toDouble().toLong()) },
        RedisRequest.TYPE_STRING to { bulk(it.key) },
        RedisRequest.TYPE_ARRAY to ::array,
        RedisRequest.TYPE_ERROR to { Response.error(it.key) },
        RedisRequest.TYPE_NULL to { Response.NULL },
        RedisRequest.TYPE_OK to { Response.OK },
    )

    fun defaultHandler(): (RedisRequest) -> Slice = { Response.error("ERR unsupported mock response type '${it.command}'") }

    fun legacyHandler(): (RedisRequest) -> Slice = {
        when (it.command) {
            RedisRequest.TYPE_ARRAY -> array(it)
            RedisRequest.TYPE_NULL -> Response.NULL
            else -> bulk(it.key)
        }
    }

    fun streamingHandler(): (RedisRequest) -> Slice = {
        Response.publishedMessage(Slice.create(it.operation.params.first()), Slice.create(it.key))
    }
}

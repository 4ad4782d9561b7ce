/*
 * A filter of the verify endpoint, from one query parameter: the key is a path into a message,
 * "payload[.field...]" or "headers.name" for the message the mock received, with the prefix
 * "reply." for the reply it sent; the value is what the text at that path must equal. Array
 * elements are reached by their index.
 */
package io.ralraro.async.mock.server

import io.ralraro.async.internal.message.AsyncMessage
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

class AsyncMessagePredicate private constructor(val direction: Direction, private val path: List<String>, private val expected: String) {
    enum class Direction { RECEIVE, SEND }

    fun matches(message: AsyncMessage): Boolean {
        val root: Value? = when (path.first()) {
            "payload" -> message.payload()
            else -> message.headers[path.getOrNull(1)]?.let(::StringValue)
        }
        val rest = if (path.first() == "payload") path.drop(1) else path.drop(2)
        val value = rest.fold(root) { current, key ->
            when (current) {
                is JSONObjectValue -> current.jsonObject[key]
                is JSONArrayValue -> key.toIntOrNull()?.let(current.list::getOrNull)
                else -> null
            }
        }
        return value != null && (if (value is StringValue) value.string else value.toUnformattedString()) == expected
    }

    fun matches(message: AsyncMessage, replyMessage: AsyncMessage?): Boolean =
        if (direction == Direction.RECEIVE) matches(message) else replyMessage?.let(::matches) ?: false

    companion object {
        fun parse(key: String, value: String): AsyncMessagePredicate? {
            val direction = if (key.startsWith("reply.")) Direction.SEND else Direction.RECEIVE
            val path = key.removePrefix("reply.").split(".")
            val valid = path.none(String::isEmpty) && (path.first() == "payload" || path.first() == "headers" && path.size >= 2)
            return if (valid) AsyncMessagePredicate(direction, path, value) else null
        }
    }
}

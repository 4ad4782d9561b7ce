/*
 * A message as workflow steps and mock fixtures read it: {"message": {"header": ..., "payload": ...}},
 * with the message's id and channel beside them when it has them.
 */
package io.ralraro.async.api

import io.ralraro.async.internal.message.AsyncMessage
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

data class MessageValueDTO(val headers: Map<String, Value>, val payload: Value, val id: String? = null, val channel: String? = null) {
    constructor(message: AsyncMessage, payload: Value) :
        this(message.headers.mapValues { StringValue(it.value) }, payload, message.id, message.channel)

    fun toValue(): JSONObjectValue = JSONObjectValue(
        mapOf(
            "message" to JSONObjectValue(
                listOfNotNull(
                    id?.let { "id" to StringValue(it) },
                    channel?.let { "channel" to StringValue(it) },
                    "header" to JSONObjectValue(headers),
                    "payload" to payload,
                ).toMap()
            )
        )
    )
}

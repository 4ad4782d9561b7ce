/*
 * A message with the verdict on it, the protocol it travelled on and the schema it was judged by.
 */
package io.ralraro.async.internal.exchange.result

import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.internal.message.AsyncMessage
import io.ralraro.async.internal.message.MessageSchema
import io.ralraro.core.Result

data class MessageResult(val message: AsyncMessage, val result: Result, val protocol: AsyncProtocol, val schema: MessageSchema?)

object ResultFactory {
    fun build(message: AsyncMessage, result: Result, protocol: AsyncProtocol, schema: MessageSchema? = null): MessageResult =
        MessageResult(schema?.let(message::withSchema) ?: message, result, protocol, schema)
}

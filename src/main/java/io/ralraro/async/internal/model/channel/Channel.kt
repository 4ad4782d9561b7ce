/*
 * Pairs a channel name and action with an operation's message; the factory returns null when the
 * operation or its message is absent, and turns a missing operation id into an empty string.
 */
package io.ralraro.async.internal.model.channel

import com.asyncapi.v2._6_0.model.channel.operation.Operation
import io.ralraro.async.internal.operation.exchange.ChannelAction

data class Channel(val name: String, val message: Any, val action: ChannelAction, val operationId: String) {
    companion object Factory {
        fun create(name: String, action: ChannelAction, operation: Operation?): Channel? {
            operation?.let { op ->
                op.message?.let { message ->
                    return Channel(name, message, action, op.operationId.orEmpty())
                }
            }
            return null
        }
    }

}

/*
 * A channel as a mock event names it: its address, the action the described application takes on
 * it, and the operation's name.
 */
package io.ralraro.async.api

import io.ralraro.async.internal.operation.exchange.ChannelAction

data class ChannelDTO(val channelAddress: String, val action: ChannelAction, val operationId: String) {
    fun operation(): String = operationId
}

/*
 * What the described application does on a channel: it sends messages or receives them.
 */
package io.ralraro.async.internal.operation.exchange

import io.ralraro.core.pattern.ContractException

enum class ChannelAction(val value: String) {
    SEND("send"),
    RECEIVE("receive");

    fun opposite(): ChannelAction = if (this == SEND) RECEIVE else SEND

    companion object {
        fun from(value: String, owner: String): ChannelAction = entries.firstOrNull { it.value == value }
            ?: throw ContractException("Operation '$owner' has action '$value'; expected send or receive")
    }
}

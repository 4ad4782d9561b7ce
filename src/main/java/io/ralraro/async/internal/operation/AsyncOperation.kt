/*
 * One operation of a specification: the channel it works on, its action, the messages it carries
 * and the reply that answers it, if any. OperationScenarioDetails names the operation in the
 * report of a failed comparison.
 */
package io.ralraro.async.internal.operation

import io.ralraro.async.ExecutionMode
import io.ralraro.async.internal.exchange.model.ExchangeBuilder
import io.ralraro.async.internal.exchange.model.ExchangeSpec
import io.ralraro.async.internal.message.MessageSchema
import io.ralraro.async.internal.operation.exchange.ChannelAction
import io.ralraro.core.ScenarioDetailsForResult
import java.io.File

/**
 * The reply spec, when present, is built by the factory below with the action opposite to the
 * request's, so the two sides of a request and reply pair never share an action.
 */
data class AsyncOperation(val spec: ExchangeSpec, val reply: ExchangeSpec?, val file: File) {
    val name: String get() = spec.name

    /**
     * Request messages come first, then the reply's; with no reply the list is just the request's
     * messages.
     */
    fun messages(): List<MessageSchema> = spec.messages + reply?.messages.orEmpty()

    /**
     * The exchange is keyed by spec.key() and keeps the reply spec, so a builder made here can
     * answer on the reply channel.
     */
    fun toExchangeBuilder(mode: ExecutionMode = ExecutionMode.NONE): ExchangeBuilder = ExchangeBuilder(spec, spec.key(), mode, file, reply)

    companion object {
        // ChannelAction.from throws a ContractException for any action other than send or receive.
        // For name "placeOrder", action "send" and reply ("acks", msgs), the reply becomes
        // ExchangeSpec("placeOrder reply", RECEIVE, "acks", msgs).
        fun of(name: String, action: String, channel: String, messages: List<MessageSchema>, reply: Pair<String, List<MessageSchema>>?, file: File): AsyncOperation {
            val channelAction = ChannelAction.from(action, name)
            val replySpec = reply?.let { (replyChannel, replyMessages) -> ExchangeSpec("$name reply", channelAction.opposite(), replyChannel, replyMessages) }
            return AsyncOperation(ExchangeSpec(name, channelAction, channel, messages), replySpec, file)
        }
    }
}

/**
 * With name "placeOrder", action "send" and channel "orders", testDescription reads "send
 * placeOrder on channel orders". ignoreFailure is fixed at false.
 */
class OperationScenarioDetails(
    private val specification: String,
    override val name: String,
    private val action: String,
    private val channel: String,
) : ScenarioDetailsForResult {
    override val ignoreFailure: Boolean = false
    override fun testDescription(): String = "$action $name on channel $channel"
    override fun operationDescription(): String = "$name ($action on $channel)"
    override fun failureReportSubHeading(): String = "In $specification, operation $name ($action on $channel)"
}

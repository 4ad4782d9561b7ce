/*
 * ExchangeSpec is one side of an exchange: an operation's channel, action and messages, optionally
 * narrowed to one externalised example. ExchangeBuilder pairs a request side with the reply that
 * answers it, in a mode and from a specification file. compareWith judges whether a newer version
 * of the exchange still works with the parties built for the older one: what the application
 * receives must still be accepted, what it sends must still fit what was promised.
 */
package io.ralraro.async.internal.exchange.model

import io.ralraro.async.ExecutionMode
import io.ralraro.async.internal.message.AsyncMessage
import io.ralraro.async.internal.message.MessageSchema
import io.ralraro.async.internal.operation.exchange.ChannelAction
import io.ralraro.core.JSONObjectResolver
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.Value
import java.io.File

data class ExchangeSpec(
    val name: String,
    val action: ChannelAction,
    val channelName: String,
    val messages: List<MessageSchema>,
    val exampleId: String? = null,
    val example: AsyncMessage? = null,
) {
    val defaultId: String get() = exampleId ?: name
    val payloadSpec: Pattern get() = schema().payloadPattern

    // Unique per exchange: the operation, its one message and its example.
    fun key(): String = listOfNotNull(name, messages.singleOrNull()?.name, exampleId).joinToString(".")
    fun schema(): MessageSchema = messages.first()
    fun channel(): String = channelName
    @JvmName("operationName") fun getName(): String = name
    @JvmName("operationAction") fun getAction(): ChannelAction = action
    fun getChannel(): String = channelName

    /** A message for this side: the given payload, else the example's, else one generated from the schema. */
    fun buildMessage(resolver: Resolver, value: Value?): AsyncMessage {
        val (headers, payload) = schema().generate(resolver)
        val base = example ?: AsyncMessage.create(channelName, headers, payload, emptyMap())
        return (if (value != null) base.copy(payload = value) else base).copy(topic = channelName, channel = channelName, id = base.id.ifBlank { defaultId })
    }

    fun toMessage(resolver: Resolver): AsyncMessage = buildMessage(resolver, null)
}

data class ExchangeBuilder(
    val schema: ExchangeSpec,
    val key: String?,
    val mode: ExecutionMode,
    val file: File,
    val reply: ExchangeSpec? = null,
) {
    val spec: ExchangeSpec get() = schema

    fun spec(): ExchangeSpec = schema
    fun request(): ExchangeSpec = schema
    fun response(): ExchangeSpec? = reply
    fun file(): File = file
    fun getOperation(): ExchangeSpec = schema
    @JvmName("replySpec") fun getReply(): ExchangeSpec? = reply
    fun getSpecification(): String = file.path

    fun compareWith(other: ExchangeBuilder, oldResolver: Resolver, newResolver: Resolver): List<Result> {
        val sides = listOf(schema to other.schema) + listOfNotNull(reply?.let { old -> other.reply?.let { old to it } })
        val replyResult = if (reply != null && other.reply == null) {
            listOf(Result.Failure("The reply on channel '${reply.channelName}' was removed", breadCrumb = "reply"))
        } else emptyList()
        return replyResult + sides.flatMap { (old, new) ->
            val crumb = if (old === schema) "operations.${old.name}" else "operations.${schema.name}.reply"
            when {
                old.channelName != new.channelName -> listOf(Result.Failure("The channel changed from '${old.channelName}' to '${new.channelName}'"))
                old.action != new.action -> listOf(Result.Failure("The action changed from ${old.action.value} to ${new.action.value}"))
                old.action == ChannelAction.RECEIVE -> old.messages.map { accepts(it, oldResolver, new.messages, newResolver, "the newer version rejects what the older one received") }
                else -> new.messages.map { accepts(it, newResolver, old.messages, oldResolver, "the newer version sends what the older one did not promise") }
            }.map { it.breadCrumb(crumb) }
        }
    }

    // Every message the source schema allows (its examples, and samples with and without the optional keys) must fit a target.
    private fun accepts(source: MessageSchema, sourceResolver: Resolver, targets: List<MessageSchema>, targetResolver: Resolver, problem: String): Result {
        val full = sourceResolver.copy(jsonObjectResolver = JSONObjectResolver(true))
        val samples = (source.examples + listOf(full, sourceResolver).map { source.payloadPattern.generate(it) }).distinct()
        val failure = samples.firstNotNullOfOrNull { sample ->
            val results = targets.map { targetResolver.matchesPattern(it.payloadPattern, sample) }
            if (results.any { it is Result.Success }) null else results.filterIsInstance<Result.Failure>().firstOrNull()
        }
        return failure?.let { Result.Failure("Message ${source.name}: $problem", it, "payload") } ?: Result.Success()
    }

    companion object {
        fun allChannels(exchanges: List<ExchangeBuilder>): Set<String> =
            exchanges.flatMap { listOfNotNull(it.schema.channelName, it.reply?.channelName) }.toSet()

        fun receiveChannels(exchanges: List<ExchangeBuilder>): Set<String> =
            exchanges.filter { it.schema.action == ChannelAction.RECEIVE }.map { it.schema.channelName }.toSet()

        fun replyChannels(exchanges: List<ExchangeBuilder>): Set<String> = exchanges.mapNotNull { it.reply?.channelName }.toSet()
    }
}

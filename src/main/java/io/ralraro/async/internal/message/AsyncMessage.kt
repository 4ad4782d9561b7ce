/*
 * A message on a channel: headers, payload and the context a run attaches to it (its
 * specification, its operation, or that it is only a placeholder). validate finds the exchange
 * whose request side the message fits, and throws a MismatchException listing why none does.
 * MessageSchema is one message of a specification: its payload and header patterns, its inline
 * examples, and for an externalised example the payload of the reply it is answered with.
 */
package io.ralraro.async.internal.message

import io.ralraro.async.asString
import io.ralraro.async.internal.client.ConsumptionBoundary
import io.ralraro.async.internal.errors.MismatchException
import io.ralraro.async.internal.exchange.model.ExchangeSpec
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.parsedJsonValue
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

class MessageHeaders(private val headers: Map<String, String>) {
    fun asMap(): Map<String, String> = headers
}

data class AsyncMessage(
    val topic: String,
    val headers: Map<String, String>,
    val payload: Value,
    val context: Map<String, Any> = emptyMap(),
    val id: String = "",
    val channel: String = topic,
    val schema: MessageSchema? = null,
    val boundary: ConsumptionBoundary? = null,
) {
    fun topic(): String = topic
    fun headers(): MessageHeaders = MessageHeaders(headers)
    fun payload(): Value = schema?.let { runCatching { payload(it.payloadPattern, Resolver()) }.getOrNull() } ?: payload
    fun context(): Map<String, Any> = context
    fun source(): AsyncMessage = this
    fun boundary(): ConsumptionBoundary? = boundary
    fun withSchema(schema: MessageSchema): AsyncMessage = copy(schema = schema)
    fun withChannel(name: String): AsyncMessage = copy(channel = name)

    /** Placeholders a run seeds its lists with are not tracked. */
    fun isTracked(): Boolean = context["emptyMessage"] != true

    /** The payload as the pattern reads it: a payload that came as text is parsed when the text form fits. */
    fun payload(pattern: Pattern, resolver: Resolver): Value {
        if (pattern.matches(payload, resolver) is Result.Success) return payload
        val text = if (payload is StringValue) payload.string else payload.toUnformattedString()
        return runCatching { pattern.parse(text, resolver) }.getOrNull()?.takeIf { pattern.matches(it, resolver) is Result.Success } ?: payload
    }

    fun describe(): String = asString(mapOf("topic" to topic, "headers" to headers, "payload" to payload().toNativeValue()))

    fun <T> validate(candidates: List<T>, resolver: Resolver, specOf: (T) -> ExchangeSpec): T {
        val onChannel = candidates.filter { specOf(it).channelName == topic }
        if (onChannel.isEmpty()) throw MismatchException("No operation of the specification handles channel '$topic'.", emptyList())
        val failures = onChannel.map { candidate ->
            val spec = specOf(candidate)
            when (val result = spec.schema().matches(this, resolver)) {
                is Result.Success -> return candidate
                is Result.Failure -> result.breadCrumb(spec.defaultId)
            }
        }
        throw MismatchException(
            "The message on channel '$topic' matches no message of the specification.",
            failures.map { it.reportString() },
            Result.Failure.fromFailures(failures),
        )
    }

    companion object {
        fun create(topic: String, headers: Map<String, String>, payload: Value, context: Map<String, Any>): AsyncMessage =
            AsyncMessage(topic, headers, payload, context)

        /** A payload as text on the wire: JSON when it parses as JSON, a string otherwise. */
        fun payloadFromText(text: String): Value = runCatching { parsedJsonValue(text) }.getOrElse { StringValue(text) }
    }
}

class MessageSchema(
    val name: String,
    val payloadPattern: Pattern,
    val headersPattern: Pattern?,
    val examples: List<Value> = emptyList(),
    private val headerValues: Map<String, String>? = null,
    private val replyPayload: Value? = null,
) {
    fun matches(message: AsyncMessage, resolver: Resolver): Result {
        val headers = headersPattern?.let { pattern ->
            resolver.matchesPattern(pattern, headerValues(message.headers, pattern, resolver)).breadCrumb("headers")
        }
        val payload = resolver.matchesPattern(payloadPattern, message.payload(payloadPattern, resolver)).breadCrumb("payload")
        return Result.fromResults(listOfNotNull(headers, payload))
    }

    // Header values travel as text; each is read by the pattern of its header where the headers pattern declares one.
    private fun headerValues(headers: Map<String, String>, pattern: Pattern, resolver: Resolver): JSONObjectValue {
        val declared = (resolvedHop(pattern, resolver) as? JSONObjectPattern)?.pattern.orEmpty().mapKeys { withoutOptionality(it.key) }
        return JSONObjectValue(headers.mapValues { (name, text) ->
            declared[name]?.let { runCatching { it.parse(text, resolver) }.getOrNull() } ?: StringValue(text)
        })
    }

    /** Headers and payload for a new message: the first inline example, else generated. */
    fun generate(resolver: Resolver): Pair<Map<String, String>, Value> {
        val headers = headerValues ?: headersPattern?.let { pattern ->
            (resolver.generate(pattern) as? JSONObjectValue)?.jsonObject?.mapValues { it.value.toStringLiteral() }
        }.orEmpty()
        val payload = examples.firstOrNull { resolver.matchesPattern(payloadPattern, it) is Result.Success } ?: resolver.generate(payloadPattern)
        return headers to payload
    }

    /** The reply payload an externalised example pairs with this request; null when there is none. */
    fun replyFor(message: AsyncMessage, resolver: Resolver): ReturnValue<Value>? = replyPayload?.let { HasValue(it) }

    /** This message narrowed to one example: only the example's payload (and headers) match. */
    fun forExample(headers: Map<String, String>, payload: Value, reply: Value?): MessageSchema =
        MessageSchema(name, io.ralraro.core.pattern.ExactValuePattern(payload), headersPattern, listOf(payload), headers, reply)
}

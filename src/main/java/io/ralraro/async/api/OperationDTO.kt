/*
 * One operation of an AsyncAPI specification as the Arazzo steps see it: the channel (topic) it
 * works on, its action, the header and payload patterns of its message, the opposite operation
 * that answers it (its reply), and where its correlation id sits, when the message declares one.
 */
package io.ralraro.async.api

import io.ralraro.async.internal.exchange.model.ExchangeSpec
import io.ralraro.async.internal.operation.AsyncOperation
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.AdditionalProperties
import io.ralraro.core.pattern.Pattern

enum class CorrelationLocation { HEADER, PAYLOAD }

data class OperationDTO(
    val name: String,
    val topic: String,
    val action: String,
    val headersPattern: Pattern,
    val payloadPattern: Pattern,
    val oppositeDTO: OperationDTO? = null,
    val correlationJsonPointer: String? = null,
    val correlationLocation: CorrelationLocation? = null,
    val exchange: ExchangeSpec,
) {
    companion object {
        fun of(operation: AsyncOperation): OperationDTO {
            val reply = operation.reply?.let { of(it, null) }
            return of(operation.spec, reply)
        }

        private fun of(spec: ExchangeSpec, opposite: OperationDTO?): OperationDTO = OperationDTO(
            name = spec.name,
            topic = spec.channelName,
            action = spec.action.value,
            headersPattern = spec.messages.oneOf { it.headersPattern ?: JSONObjectPattern(additionalProperties = AdditionalProperties.FreeForm) },
            payloadPattern = spec.messages.oneOf { it.payloadPattern },
            oppositeDTO = opposite,
            exchange = spec,
        )

        private fun <T> List<T>.oneOf(pattern: (T) -> Pattern): Pattern =
            singleOrNull()?.let(pattern) ?: AnyPattern(map(pattern), extensions = emptyMap())
    }
}

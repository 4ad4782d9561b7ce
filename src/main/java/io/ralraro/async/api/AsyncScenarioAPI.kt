/*
 * Sends and receives the messages of one AsyncAPI operation through the broker client of its
 * server. receiveMessage subscribes to the operation's channel and waits for the first message
 * that carries the filter value (in a header or anywhere in the payload), or for any message when
 * there is no filter; it fails when none arrives in time.
 */
package io.ralraro.async.api

import io.ralraro.async.ExecutionMode
import io.ralraro.async.internal.client.AsyncClient
import io.ralraro.async.internal.exchange.model.ExchangeBuilder
import io.ralraro.async.internal.message.AsyncMessage
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import java.io.File
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class AsyncScenarioAPI(
    private val client: AsyncClient,
    private val host: String,
    private val operation: OperationDTO,
    private val file: File,
) {
    /**
     * Headers are flattened to strings: string values as their text, all other values as their
     * literal. Without awaitReply the call returns Success as soon as publish returns, without
     * waiting for any answer.
     */
    fun sendMessage(message: MessageValueDTO, awaitReply: Boolean): Result {
        val headers = message.headers.mapValues { (_, value) -> if (value is StringValue) value.string else value.toStringLiteral() }
        // The message keeps the id it was given, else it gets a random UUID.
        val asyncMessage = AsyncMessage(operation.topic, headers, message.payload, id = message.id ?: UUID.randomUUID().toString())
        val exchange = ExchangeBuilder(operation.exchange, operation.exchange.key(), ExecutionMode.TEST, file)
        return if (awaitReply) client.execute(operation.exchange, exchange, asyncMessage).result
        else Result.Success().also { client.publish(operation.exchange, exchange, asyncMessage) }
    }

    fun receiveMessage(filter: Value?, timeoutMs: Long): MessageValueDTO {
        // The subscriber callback offers into this queue, which can be filled from another thread
        // while the loop below polls it.
        val received = LinkedBlockingQueue<AsyncMessage>()
        client.subscribe(host, ExecutionMode.TEST, operation.topic) { received.offer(it) }
        // The deadline is computed once, so messages that fail the filter do not extend the wait.
        // For example, with a timeout of 5000 ms, a non-matching message at 3000 ms leaves 2000 ms
        // for the rest.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val left = deadline - System.currentTimeMillis()
            // Once no time is left, the queue is not polled at all, and the method fails with the
            // channel and the filter's literal.
            val message = (if (left > 0) received.poll(left, TimeUnit.MILLISECONDS) else null)
                ?: throw ContractException("No message${filter?.let { " carrying ${it.toStringLiteral()}" }.orEmpty()} arrived on channel '${operation.topic}' within $timeoutMs ms")
            if (filter == null || carries(message, filter)) {
                // Received header strings are wrapped back into StringValue, so the result has the
                // same shape as the headers sendMessage takes.
                return MessageValueDTO(message.headers.mapValues { StringValue(it.value) }, message.payload(), message.id, message.channel)
            }
        }
    }

    private fun carries(message: AsyncMessage, filter: Value): Boolean {
        // The filter is compared as text: a string filter by its content, any other filter by its
        // literal. Header values must equal it exactly.
        val wanted = if (filter is StringValue) filter.string else filter.toStringLiteral()
        return message.headers.values.any { it == wanted } || contains(message.payload(), wanted)
    }

    /**
     * Object values and array items are searched recursively; object keys are never compared. A
     * string leaf matches on its content, and any other leaf when its literal equals the wanted
     * text.
     */
    private fun contains(value: Value, wanted: String): Boolean = when (value) {
        is JSONObjectValue -> value.jsonObject.values.any { contains(it, wanted) }
        is JSONArrayValue -> value.list.any { contains(it, wanted) }
        is StringValue -> value.string == wanted
        else -> value.toStringLiteral() == wanted
    }
}

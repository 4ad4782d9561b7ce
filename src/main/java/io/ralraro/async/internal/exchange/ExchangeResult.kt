/*
 * What happened in one exchange: the verdict on the message taken in and, when one was sent back,
 * the verdict on that message, with the exchange that judged them.
 */
package io.ralraro.async.internal.exchange

import io.ralraro.async.internal.exchange.model.ExchangeBuilder
import io.ralraro.async.internal.exchange.result.MessageResult
import io.ralraro.async.internal.message.AsyncMessage

data class ExchangeResult(
    val receiveResult: MessageResult,
    val publishResult: MessageResult? = null,
    val replyResultValidatedByRalraro: ExchangeBuilder?,
    val duration: Long,
) {
    fun message(): AsyncMessage = receiveResult.message
    fun replyMessage(): AsyncMessage? = publishResult?.message
}

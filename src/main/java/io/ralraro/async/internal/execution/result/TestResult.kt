/*
 * The outcome of one async contract test: the exchange it ran, what happened and how long it took.
 */
package io.ralraro.async.internal.execution.result

import io.ralraro.async.internal.exchange.ExchangeResult
import io.ralraro.async.internal.exchange.model.ExchangeBuilder
import io.ralraro.core.Result

class TestOutcome(val result: Result) {
    fun isSuccess(): Boolean = result.isSuccess()

    fun failureReasons(): List<String> = (result as? Result.Failure)?.toMatchFailureDetailList().orEmpty()
        .flatMap { it.errorMessages }.ifEmpty { if (result is Result.Failure) listOf(result.reportString()) else emptyList() }
}

data class TestResult(val name: String, val exchange: ExchangeBuilder, val exchangeResult: ExchangeResult, val duration: Long) {
    fun result(): TestOutcome = TestOutcome(
        Result.fromResults(listOfNotNull(exchangeResult.receiveResult.result, exchangeResult.publishResult?.result))
    )
}

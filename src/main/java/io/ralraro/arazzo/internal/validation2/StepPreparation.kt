/*
 * Pairs a step executor with a result that defaults to success.
 */
package io.ralraro.arazzo.internal.validation2

import io.ralraro.core.Result

data class StepPreparation(
    val validator: StepExecutor,
    val result: Result = Result.Success()
)

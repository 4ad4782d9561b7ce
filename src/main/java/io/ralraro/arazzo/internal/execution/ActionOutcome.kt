/*
 * Checks an actual Result or StepOutcome against an expected PASS, FAIL or SKIP, returning Success
 * when it matches and otherwise a Failure with the given message or a default.
 */
package io.ralraro.arazzo.internal.execution

import io.ralraro.core.Result

enum class ActionOutcome {
    PASS,
    FAIL,
    SKIP;

    fun verify(result: Result, message: String?) = when {
        this == PASS && result.isSuccess() -> result
        // SKIP is met only by a partial failure.
        this == SKIP && result is Result.Failure && result.isPartial() -> Result.Success()
        this == FAIL && result is Result.Failure -> Result.Success()
        else -> Result.Failure(message ?: "Expected it to $this")
    }

    fun verify(stepOutcome: StepOutcome?, message: String?): Result = when {
        this == PASS && stepOutcome != null -> Result.Success()
        this == SKIP && stepOutcome == null -> Result.Success()
        this == FAIL && stepOutcome == null -> Result.Success()
        else -> Result.Failure(message ?: "Expected it to $this")
    }
}

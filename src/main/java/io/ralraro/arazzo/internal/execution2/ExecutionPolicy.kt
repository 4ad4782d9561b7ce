/*
 * Pairs two callbacks: failure turns a StepFailure into a PolicyOutcome, and instructionFor turns
 * an execution result into a StepOutcome.
 */
package io.ralraro.arazzo.internal.execution2

import io.ralraro.arazzo.internal.execution.ExecutionResult
import io.ralraro.arazzo.internal.execution.StepOutcome

data class ExecutionPolicy(
    val failure: (StepRunOutcome) -> PolicyOutcome,
    val instructionFor: (ExecutionResult) -> StepOutcome,
)

/*
 * Records a flow step's run as either the throwable it raised or its execution result with the
 * next-step instruction.
 */
package io.ralraro.arazzo.internal.execution2

import io.ralraro.arazzo.internal.execution.ExecutionResult

sealed interface StepRunOutcome {
    data class Thrown(val step: FlowStep, val failure: Throwable) : StepRunOutcome
    data class StepResult(val step: FlowStep, val result: ExecutionResult, val instruction: io.ralraro.arazzo.internal.execution.StepOutcome) : StepRunOutcome
}

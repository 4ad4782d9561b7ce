/*
 * Pairs a flow step with the StepExecution attempted for it.
 */
package io.ralraro.arazzo.internal.execution2

data class ForkAttempt(
    val step: FlowStep,
    val execution: StepExecution
)

/*
 * Pairs a step id with its source FlowStep and StepOutcome3 status.
 */
package io.ralraro.arazzo.internal.execution2

data class PendingFork(
    val stepId: String,
    val source: FlowStep,
    val status: StepOutcome3
)

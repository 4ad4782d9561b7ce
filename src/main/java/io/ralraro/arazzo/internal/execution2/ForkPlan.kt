/*
 * Pairs a list of fork updates with the step result that goes with them.
 */
package io.ralraro.arazzo.internal.execution2

data class ForkPlan(
    val updates: List<ForkUpdate>,
    val outcome: StepResult
)

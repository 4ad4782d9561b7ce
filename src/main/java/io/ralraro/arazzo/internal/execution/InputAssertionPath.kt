/*
 * Holds a parsed scenario name: call steps, step, optional action, expected outcome.
 */
package io.ralraro.arazzo.internal.execution

internal data class InputAssertionPath(
    val callSteps: List<String>,
    val stepId: String,
    val actionId: String?,
    val expectation: ActionOutcome?,
)

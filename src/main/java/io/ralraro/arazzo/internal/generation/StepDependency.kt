/*
 * One success or failure action of a step (actionName) and the steps that can have run when it
 * fires (upstream: the steps before it and those its goto/retry targets lead to).
 */
package io.ralraro.arazzo.internal.generation

data class StepDependency(
    val stepId: String,
    val actionName: String,
    val upstream: Set<String>,
)

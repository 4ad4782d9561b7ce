/*
 * Records one calling step: its source path, the called workflow's id and the caller's identity.
 */
package io.ralraro.arazzo.internal.handler

data class WorkflowCallObservation(
    val source: String,
    val targetWorkflow: String,
    val caller: WorkflowStepIdentity,
)

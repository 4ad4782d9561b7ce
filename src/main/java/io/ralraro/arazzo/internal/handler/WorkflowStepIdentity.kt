package io.ralraro.arazzo.internal.handler

data class WorkflowStepIdentity(
    val workflowId: String,
    val stepId: String,
)

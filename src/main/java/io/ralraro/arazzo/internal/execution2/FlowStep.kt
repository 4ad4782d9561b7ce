/*
 * Pairs a workflow step with its retry count, zero and not-a-retry by default.
 */
package io.ralraro.arazzo.internal.execution2

import io.ralraro.arazzo.internal.workflow.Step2
import io.ralraro.arazzo.internal.workflow.Workflow

data class FlowStep(
    val workflow: Workflow,
    val step: Step2,
    val retryCount: Int = 0,
    val isPartOfRetry: Boolean = false
)

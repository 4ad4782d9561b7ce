/*
 * Three exclusive results: finished, an index chosen, or hand-off to another workflow.
 */
package io.ralraro.arazzo.internal.execution2

import io.ralraro.arazzo.internal.workflow.Workflow

internal sealed interface ExecutionStatus {
    data object Finished : ExecutionStatus

    data class Selected(val index: Int) : ExecutionStatus

    data class External(val workflow: Workflow) : ExecutionStatus
}

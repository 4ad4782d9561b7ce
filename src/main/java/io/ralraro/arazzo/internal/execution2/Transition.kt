/*
 * Result of applying a step outcome to a cursor: the new cursor plus any skipped steps, tagged as
 * an in-workflow change, a transfer from a source workflow, or a completed workflow.
 */
package io.ralraro.arazzo.internal.execution2

import io.ralraro.arazzo.internal.workflow.Workflow

sealed interface Transition {
    val state: WorkflowCursor
    val skipped: List<FlowStep>

    data class Changed(
        override val state: WorkflowCursor,
        override val skipped: List<FlowStep> = emptyList(),
    ) : Transition

    data class Transferred(
        override val state: WorkflowCursor,
        val source: Workflow,
        override val skipped: List<FlowStep> = emptyList(),
    ) : Transition

    data class WorkflowCompleted(
        override val state: WorkflowCursor,
        val workflow: Workflow,
        override val skipped: List<FlowStep> = emptyList(),
    ) : Transition
}

/*
 * Pairs a step's next positions with an optional called workflow position; filterSuccessors blocks
 * onward flow when that callee is not among the given return targets.
 */
package io.ralraro.arazzo.internal.validation2

/**
 * Result of computing a step's outgoing transitions.
 *
 * @param successors Positions to visit next.
 * @param callee Position of the called workflow, or null when the step calls none.
 */
internal data class StepTransitions(
    val successors: Set<WorkflowPosition>,
    val callee: WorkflowPosition? = null,
) {
    // No successors are reachable when the callee is not among the given targets.
    fun filterSuccessors(returnTargets: Set<WorkflowPosition>): Set<WorkflowPosition> =
        if (callee != null && callee !in returnTargets) {
            emptySet()
        } else {
            // Also taken when callee is null, so a step that calls no workflow keeps all its
            // successors.
            successors
        }
}

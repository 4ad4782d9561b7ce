/*
 * Reports a failure for each workflow call step whose recursion cannot be avoided, building every
 * derived graph once from a DependencyGraph when the object is constructed. The start set from
 * computeFixpoint is propagated into forwardReach. Edges that do not land on a start step are then
 * added to give backwardReach. collectFailures takes input references outside the recursive set,
 * finds their same-workflow callers and turns each caller into a failure with a breadcrumb.
 */
package io.ralraro.arazzo.internal.validation2

import io.ralraro.core.Result

internal class RecursionValidator(private val source: DependencyGraph) {
    private val startSteps: Set<WorkflowPosition> = source.computeFixpoint()
    private val forwardReach: DependencyGraph2<WorkflowPosition> = source.propagate(startSteps)
    /**
     * Keyed by caller position with the called position as value, keeping only edges whose target
     * is not a start step.
     */
    private val nonStartEdges: Map<WorkflowPosition, WorkflowPosition> =
        source.mappings
            .filterValues { it !in startSteps }
    private val backwardReach: DependencyGraph2<WorkflowPosition> =
        forwardReach.withDependencies(nonStartEdges)
    /**
     * Must stay below forwardReach, which its initializer reads.
     */
    private val recursiveSteps: Set<WorkflowPosition> =
        expandRecursiveSet(startSteps, forwardReach)

    /**
     * An input reference with no matching callers produces no failure, and one with several
     * callers produces one failure per caller.
     */
    fun collectFailures(): List<Result> =
        source.inputRefs
            .filter { it !in recursiveSteps }
            .flatMap { findCallersOf(it) }
            .map { buildFailure(it) }

    private fun expandRecursiveSet(
        startSteps: Set<WorkflowPosition>,
        reach: DependencyGraph2<WorkflowPosition>,
    ): Set<WorkflowPosition> {
        val startPositions = reach.cyclicNodes()
        return startSteps + reach
            .withDependencies(source.mappings)
            .dependentsOf(startPositions)
    }

    // Callers within the same workflow whose called step leads back to the target
    private fun findCallersOf(target: WorkflowPosition): List<WorkflowPosition> {
        val ancestors = backwardReach.dependentsOf(setOf(target))
        return forwardReach.dependenciesOf(setOf(target))
            .filter { caller ->
                val calledBy = nonStartEdges[caller]
                // A caller counts only if it has a non-start edge, shares the target's workflow
                // reference, and the position it calls is a dependent of the target in
                // backwardReach.
                calledBy != null && caller.reference == target.reference
                        && calledBy in ancestors
            }
    }

    private fun buildFailure(caller: WorkflowPosition): Result {
        // caller.index must be a valid index into the resolved workflow's steps list.
        val step = caller.reference.workflow.steps[caller.index]
        val stepId = step.stepId
        val workflow = caller.reference.workflowId
        val document = caller.reference.document.canonicalFile.path
        return Result.Failure("Unavoidable workflow call recursion in '$workflow' ($document)")
            .breadCrumb("WORKFLOW.$workflow.STEP.$stepId")
    }
}

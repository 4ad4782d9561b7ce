/*
 * Builds a dependency graph over every workflow reachable from the given references and computes
 * the settled set of positions that depend on workflow outputs.
 */
package io.ralraro.arazzo.internal.validation2

import io.ralraro.arazzo.internal.workflow.WorkflowReference

internal class DependencyGraph(references: Set<WorkflowReference>) {
    /**
     * The closure follows referencedFlows transitively, so nodes include reached workflows, not only the
     * starting references.
     */
    private val stepNodes: Set<WorkflowFlow> = DependencyGraph2.closure(references.map(::WorkflowFlow), WorkflowFlow::referencedFlows)

    private val requirements: Map<WorkflowPosition, StepTransitions> =
        stepNodes.flatMap { it.transitionGraph().entries }.associate { (k, v) -> k to v }

    private val outputRefs: List<WorkflowPosition> = stepNodes.map { it.endPosition }

    /**
     * Only transitions with a callee become mappings; the others are dropped.
     */
    val mappings: Map<WorkflowPosition, WorkflowPosition> = requirements.mapNotNull { (from, transition) ->
        transition.callee?.let { to -> from to to }
    }.toMap()

    val inputRefs: List<WorkflowPosition> = stepNodes.map { it.startPosition }

    fun propagate(steps: Set<WorkflowPosition>) = DependencyGraph2(requirements.mapValues { (_, reqs) -> reqs.filterSuccessors(steps) })

    // Repeats propagation until the set of dependents no longer changes.
    fun computeFixpoint(): Set<WorkflowPosition> {
        // The first pass propagates with nothing filtered in, then each pass feeds its result back
        // until two passes agree.
        var previous = emptySet<WorkflowPosition>()

        while (true) {
            val graph = propagate(previous)
            val start = graph.dependentsOf(outputRefs)

            if (start == previous) return previous
            previous = start
        }
    }
}

/*
 * Orders workflows by recursive visits that share two lists: the finished order, and the chain of
 * ids on the current path, which detects cycles and forms the error message.
 */
package io.ralraro.arazzo.internal.execution

import io.ralraro.arazzo.internal.workflow.Workflow
import io.ralraro.core.pattern.ContractException

/**
 * Sorts [workflows] so that each workflow comes after the workflows it names in `dependsOn`.
 * Implemented as a depth-first topological sort that fails fast on a missing dependency id or a cycle.
 */
internal class DependencySorter(private val workflows: List<Workflow>) {
    fun sortByDependencies(): List<Workflow> {
        val sorted = mutableListOf<Workflow>()
        val visiting = mutableListOf<String>()

        workflows.forEach { workflow ->
            visit(workflow, sorted, visiting)
        }

        return sorted
    }

    private fun visit(workflow: Workflow, sorted: MutableList<Workflow>, visiting: MutableList<String>) {
        // Workflows already placed are skipped, so a dependency shared by several workflows
        // appears only once.
        if (sorted.contains(workflow))
            return

        // Meeting an id still on the path means a loop. For example, A depending on B and B on A
        // throws "A -> B -> A".
        if (visiting.contains(workflow.workflowId))
            throw ContractException("Cyclic dependency found: ${visiting.joinToString(" -> ")} -> ${workflow.workflowId}", workflow.workflowId)

        visiting.add(workflow.workflowId)
        workflow.dependsOn.forEach { dependencyId ->
            val dependency = workflows.find { it.workflowId == dependencyId }
                ?: throw ContractException("Missing dependency: $dependencyId for workflow ${workflow.workflowId}", workflow.workflowId)
            visit(dependency, sorted, visiting)
        }
        // Removed only after its dependencies finish, so a later branch reaching it again is not
        // taken for a cycle.
        visiting.remove(workflow.workflowId)

        // Appended after all its dependencies, so it always follows them in the result.
        sorted.add(workflow)
    }
}

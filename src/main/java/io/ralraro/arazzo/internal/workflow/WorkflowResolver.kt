/*
 * Builds one Resolver from a list of workflows and finds the workflows their steps reach. The
 * dependency walk runs eagerly when an instance is built, and buildResolver merges every
 * workflow's patterns into one map.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.attempt

class WorkflowResolver(
    val steps: List<Workflow>,
) {
    /**
     * Computed once at construction, so the new instance from mapSteps computes its own set.
     */
    val dependencies = collectDependencies()

    fun mapSteps(): WorkflowResolver = WorkflowResolver(steps.map { it.withStepDefaults() })
    private fun stepResolver(workflow: Workflow): Resolver = workflow.createResolver()

    // Walks workflow steps breadth-first and collects every referenced workflow once
    private fun collectDependencies(): Set<WorkflowReference> {
        val queue = ArrayDeque(steps)
        val visited = linkedSetOf<WorkflowReference>()
        while (queue.isNotEmpty()) {
            queue.removeFirst().steps
                .filterIsInstance<WorkflowStep>()
                .forEach { step ->
                    val target = step.targetDetails
                    // A reference already in visited is not queued again, so cyclic references
                    // still end the loop.
                    if (visited.add(target)) queue.addLast(target.workflow)
                }
        }
        return visited
    }

    fun buildResolver(): Resolver = attempt("ARAZZO-SPEC.WORKFLOW") {
        mergeResolvers()
    }

    private fun mergeResolvers(): Resolver {
        val resolvers = steps.map { workflow ->
            attempt(breadCrumb = workflow.workflowId) {
                stepResolver(workflow)
            }
        }
        val newPatterns = buildMap {
            // With putAll, a later workflow's pattern replaces an earlier one that has the same
            // name.
            resolvers.forEach { putAll(it.newPatterns) }
        }
        return Resolver(newPatterns = newPatterns)
    }
}

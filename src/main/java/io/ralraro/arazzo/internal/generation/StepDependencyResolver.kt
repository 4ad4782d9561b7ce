/*
 * Builds, per workflow, one StepDependency for each success or failure action of each step, paired
 * with the step ids that can run before it. That set joins the steps listed earlier in the
 * workflow with every step reachable through goto and retry targets, including targets in other
 * workflows. Ids are handled as "workflowId.stepId" during the walk and reduced to bare step ids
 * at the end.
 */
package io.ralraro.arazzo.internal.generation

import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.WorkflowObject
import io.ralraro.arazzo.internal.parser.models.step.StepObject
import io.ralraro.arazzo.internal.workflow.ActionType

class StepDependencyResolver(private val arazzo: ArazzoObject) {

    /**
     * Keyed by workflowId, so if two workflows share an id, the later workflow's list replaces the
     * earlier one.
     */
    fun dependenciesByWorkflow(): Map<String, List<StepDependency>> =
        arazzo.workflows.associate { workflow ->
            workflow.workflowId to workflow.workflowDependencies()
        }

    private fun WorkflowObject.workflowDependencies(): List<StepDependency> =
        steps.flatMap { step -> collectStepDependencies(step) }

    private fun WorkflowObject.collectStepDependencies(step: StepObject): List<StepDependency> {
        val successActions = step.resolveSuccessActions(arazzo)
        val failureActions = step.resolveFailureActions(arazzo)

        // The workflow prefix is dropped, so same-named steps from different workflows merge into
        // one id. The set also holds the step's own id, which the walk adds.
        val upstreamIds: Set<String> = upstreamStepIds(step)
            .map { qualifiedId -> splitQualifiedId(qualifiedId).second }
            .toSet()

        val successDeps = successActions.map { action ->
            StepDependency(step.stepId, action.name, upstreamIds)
        }

        val failureDeps = failureActions.map { action ->
            StepDependency(step.stepId, action.name, upstreamIds)
        }

        // Success dependencies come first, then failure ones, and all of them share the same
        // upstream set. A step with no actions adds nothing.
        return successDeps + failureDeps
    }

    private fun WorkflowObject.upstreamStepIds(step: StepObject): Set<String> {
        val preceding = precedingStepIds(step)
        return preceding + expandReachableSteps(step, preceding)
    }

    private fun WorkflowObject.precedingStepIds(step: StepObject): Set<String> {
        // The step comes from this workflow's own list, so the index is always found. For steps
        // [a, b, c] and step c the index is 2, giving {wf.a, wf.b}.
        val index = steps.indexOfFirst { it.stepId == step.stepId }
        return steps.take(index).map { other -> "$workflowId.${other.stepId}" }.toSet()
    }

    // Breadth-first walk over the goto/retry targets reachable from the given step.
    private fun WorkflowObject.expandReachableSteps(step: StepObject, found: Set<String>): Set<String> {
        // Because visited is seeded with the preceding steps, those are never expanded. Only the
        // step itself and the targets it jumps to are walked.
        val visited = found.toMutableSet()
        val queue = mutableListOf("$workflowId.${step.stepId}")

        while (queue.isNotEmpty()) {
            val current = queue.removeAt(0)
            if (!visited.add(current)) continue

            val (stepWorkflowId, stepId) = splitQualifiedId(current)
            // A target naming an unknown workflow or step stays in visited but is not expanded.
            val reached = findStep(stepWorkflowId, stepId) ?: continue

            queue.addAll(
                successorStepIds(reached, stepWorkflowId).filter { it !in visited }
            )
        }
        return visited
    }

    private fun successorStepIds(step: StepObject, workflowId: String): List<String> {
        val successActions = step.resolveSuccessActions(arazzo)
        val failureActions = step.resolveFailureActions(arazzo)

        return (successActions + failureActions)
            .filter { action ->
                action.type == ActionType.GOTO || action.type == ActionType.RETRY
            }
            .mapNotNull { action ->
                action.stepId?.let { targetStepId ->
                    "${action.workflowId ?: workflowId}.$targetStepId"
                }
            }
    }

    private fun findStep(workflowId: String, stepId: String): StepObject? =
        arazzo.workflows.find { it.workflowId == workflowId }?.steps?.find { it.stepId == stepId }

    // Splits a "workflowId.stepId" identifier at the first dot.
    private fun splitQualifiedId(id: String): Pair<String, String> {
        // With limit 2, "wf.s.x" splits into ("wf", "s.x").
        val parts = id.split(".", limit = 2)
        return if (parts.size == 2) {
            Pair(parts[0], parts[1])
        } else {
            throw IllegalArgumentException("Invalid qualified step ID format: $id")
        }
    }
}

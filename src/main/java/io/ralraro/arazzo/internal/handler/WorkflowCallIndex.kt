/*
 * Indexes the steps that call other workflows, keyed by the concrete step each call finally lands
 * on, so a lookup for that step returns all of its callers. The index is built once, at
 * construction. Each workflow-calling step is turned into an observation, its key is resolved by
 * following first steps, and the results are grouped by key.
 */
package io.ralraro.arazzo.internal.handler

import io.ralraro.arazzo.internal.workflow.Workflow
import io.ralraro.arazzo.internal.workflow.WorkflowStep
import java.util.Collections
import java.util.IdentityHashMap

class WorkflowCallIndex(workflows: List<Workflow>) {
    private val callsByStep: Map<WorkflowStepIdentity, List<WorkflowCallObservation>> = buildCallIndex(workflows)

    /**
     * A step with no recorded callers gets an empty list, not null.
     */
    fun callsFor(stepIdentity: WorkflowStepIdentity): List<WorkflowCallObservation> =
        callsByStep[stepIdentity].orEmpty()

    private fun buildCallIndex(workflows: List<Workflow>): Map<WorkflowStepIdentity, List<WorkflowCallObservation>> {
        return workflows.flatMap(::collectObservations)
            .groupBy({ it.first }, { it.second })
    }

    private fun collectObservations(workflow: Workflow): List<Pair<WorkflowStepIdentity, WorkflowCallObservation>> {
        // Only WorkflowStep entries are considered, and mapNotNull drops callers whose target
        // resolves to no concrete step.
        return workflow.steps.filterIsInstance<WorkflowStep>().mapNotNull { step ->
            toObservation(workflow, step)
        }
    }

    private fun toObservation(
        workflow: Workflow,
        step: WorkflowStep,
    ): Pair<WorkflowStepIdentity, WorkflowCallObservation>? {
        val workflowTarget = step.targetDetails.workflow
        val targetStep = resolveStepIdentity(workflowTarget) ?: return null
        return targetStep to WorkflowCallObservation(
            source = step.targetDetails.document.spec.specFile.path,
            targetWorkflow = step.targetDetails.workflowId,
            caller = WorkflowStepIdentity(workflow.workflowId, step.stepId)
        )
    }

    // Follows workflow steps that call other workflows until a concrete first step is found; stops on cycles.
    private fun resolveStepIdentity(target: Workflow): WorkflowStepIdentity? {
        // An identity-based set tracks each Workflow object itself, so revisiting the same object
        // ends the loop.
        val visited = Collections.newSetFromMap(IdentityHashMap<Workflow, Boolean>())
        var current: Workflow = target
        while (visited.add(current)) {
            // A workflow with no steps resolves to no identity.
            val firstStep = current.steps.firstOrNull() ?: return null
            if (firstStep is WorkflowStep) {
                current = firstStep.targetDetails.workflow
                continue
            }
            // For example, if workflow A's first step calls B and B's first step is ordinary step
            // s1, the key becomes (B, s1).
            return WorkflowStepIdentity(current.workflowId, firstStep.stepId)
        }
        return null
    }
}

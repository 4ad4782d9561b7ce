/*
 * Builds a control-flow graph for one workflow, treating each step index as a position and the
 * index equal to steps.size as the end position. transitionGraph maps every step position to the
 * positions its success and failure actions can reach, plus the first step of the called workflow
 * for workflow steps, and gives the end position no targets. referencedFlows collects the other
 * workflows reachable through workflow steps or goto actions, so callers can expand the graph
 * across workflows.
 */
package io.ralraro.arazzo.internal.validation2

import io.ralraro.arazzo.internal.workflow.Action
import io.ralraro.arazzo.internal.workflow.ActionType
import io.ralraro.arazzo.internal.workflow.Step2
import io.ralraro.arazzo.internal.workflow.WorkflowReference
import io.ralraro.arazzo.internal.workflow.WorkflowStep

internal data class WorkflowFlow(private val reference: WorkflowReference) {
    private val steps: List<Step2> = reference.workflow.steps

    val startPosition: WorkflowPosition = WorkflowPosition(reference, 0)

    val endPosition: WorkflowPosition = WorkflowPosition(reference, steps.size)

    fun referencedFlows(): Set<WorkflowFlow> = buildSet {
        steps.forEach { step ->
            if (step is WorkflowStep) add(WorkflowFlow(step.targetDetails))
            (step.onSuccess + step.onFailure).forEach { action ->
                if (action.actionType() == ActionType.GOTO) {
                    action.workflowId?.let { name -> findWorkflow(name)?.let { add(WorkflowFlow(it)) } }
                }
            }
        }
    }

    fun transitionGraph(): Map<WorkflowPosition, StepTransitions> =
        (steps.indices.associate { index -> WorkflowPosition(reference, index) to transitionAt(index) }) +
            (endPosition to StepTransitions(emptySet()))

    private fun transitionAt(index: Int): StepTransitions {
        val step = steps[index]
        val next = WorkflowPosition(reference, index + 1)
        // Success falls through to the next step and failure falls through to the end; for
        // example, a step at index 1 with no actions yields {index 2, end}.
        val targets = resolveTargets(step.onSuccess, next) + resolveTargets(step.onFailure, endPosition)
        // Null unless the step runs another workflow, in which case it points at that workflow's
        // first step.
        val startPosition = (step as? WorkflowStep)?.let { WorkflowPosition(it.targetDetails, 0) }
        return StepTransitions(targets, startPosition)
    }

    private fun resolveTargets(actions: List<Action>, fallback: WorkflowPosition): Set<WorkflowPosition> = buildSet {
        for (action in actions) {
            val target = when (action.actionType()) {
                ActionType.END -> endPosition
                ActionType.GOTO -> resolveTarget(action)
                // A retry adds no transition target
                ActionType.RETRY -> continue
            }
            add(target)
            // An action without criteria always applies, so neither later actions nor the fallback are reached
            if (action.criteria.isEmpty()) return@buildSet
        }
        add(fallback)
    }

    /**
     * A workflowId takes precedence over a stepId, and an unknown workflow or step name resolves
     * to the end position.
     */
    private fun resolveTarget(action: Action): WorkflowPosition = action.workflowId?.let { name ->
        findWorkflow(name)?.let { WorkflowPosition(it, 0) } ?: endPosition
    } ?: steps.indexOfFirst { it.stepId == action.stepId }.takeIf { it >= 0 }?.let {
        WorkflowPosition(reference, it)
    } ?: endPosition

    private fun findWorkflow(name: String): WorkflowReference? {
        // Any exception from the lookup becomes null, so an unresolvable workflow name is skipped
        // or sent to the end.
        return runCatching { reference.document.resolveWorkflow(name) }.getOrNull()
    }
}

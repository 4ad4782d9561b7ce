/*
 * Groups mock interactions with Arazzo workflows into numbered flows and sends hooks a Mermaid
 * diagram of the current flow. Each interaction arrives through onEvent, and dispatchInteraction
 * handles it in a fixed order: start a new flow if needed, find workflow calls not yet seen,
 * announce them, then record the step. Unknown workflows only add calls, and no step is recorded
 * for them. The counter, seenCalls and flowEntries are reset together when a flow starts, but
 * store is never reset and builds up across flows.
 */
package io.ralraro.arazzo.internal.handler

import io.ralraro.arazzo.external.WorkFlowMockHook
import io.ralraro.arazzo.external.WorkflowMockEvent
import io.ralraro.arazzo.external.onEachListener
import io.ralraro.arazzo.internal.execution.ArazzoStep
import io.ralraro.arazzo.internal.execution.ExecutionResult
import io.ralraro.arazzo.internal.execution.WorkflowDocument
import io.ralraro.arazzo.internal.report.ArazzoTestResultRecord
import io.ralraro.arazzo.internal.report.MermaidGenerator
import io.ralraro.arazzo.internal.workflow.Step2
import io.ralraro.arazzo.internal.workflow.Workflow
import io.ralraro.arazzo.internal.workflow.WorkflowResolver
import io.ralraro.arazzo.internal.workflow.WorkflowStep
import io.ralraro.core.Result
import io.ralraro.reporter.model.TestResult
import java.util.concurrent.atomic.AtomicInteger

internal class FlowMockDispatcher(
    private val spec: WorkflowResolver,
    private val hooks: List<WorkFlowMockHook>
) : WorkFlowMockHook {
    /**
     * Starts at 1 and goes up by one on each reset, which gives the diagram names "Flow1", "Flow2"
     * and so on.
     */
    private val flowCounter = AtomicInteger(1)

    /**
     * first() throws if a workflow has no steps, and associate keeps the last workflow when two
     * share an id.
     */
    private val workflowIndex: Map<String, Pair<Workflow, Step2>> =
        spec.steps.associate { it.workflowId to (it to it.steps.first()) }

    private val callGraph = WorkflowCallIndex(spec.steps)

    // Workflows whose first step is a workflow step, keyed by that step
    private val firstStepCalls: List<WorkflowStepIdentity> =
        spec.steps.mapNotNull { workflow ->
            (workflow.steps.firstOrNull() as? WorkflowStep)?.let {
                WorkflowStepIdentity(workflow.workflowId, it.stepId)
            }
        }

    /**
     * Keyed by caller workflowId and stepId, and the value is the size of flowEntries when the
     * call was first seen.
     */
    private val seenCalls = mutableMapOf<Pair<String, String>, Int>()
    private val flowEntries = mutableListOf<ArazzoTestResultRecord>()
    /**
     * Holds the outputs of every recorded step, and resetIfNewFlow leaves it as it
     * is.
     */
    private var store = WorkflowDocument()

    override fun onEvent(event: WorkflowMockEvent) = when (event) {
        is WorkflowMockEvent.Interaction -> dispatchInteraction(event)
        is WorkflowMockEvent.WorkflowCallObserved -> {}
    }

    private fun dispatchInteraction(interaction: WorkflowMockEvent.Interaction) {
        resetIfNewFlow(interaction)

        // For an unindexed workflow the diagram is sent only if this interaction added a call, and
        // the return skips recording.
        val (workflow, _) = workflowIndex[interaction.workflow] ?: run {
            val newCalls = collectNewCalls(interaction)
            notifyCallees(newCalls, interaction)
            if (newCalls.isNotEmpty()) broadcastDiagram()
            return
        }

        // Calls are collected before recordFlowStep, so with 2 entries a new call is stored with
        // 2, the index of the step about to be appended.
        val newCalls = collectNewCalls(interaction)
        notifyCallees(newCalls, interaction)

        recordFlowStep(workflow, interaction)
        broadcastDiagram()
    }

    // Starts a new flow when a workflow's first step is hit again, or a call from such a first step is seen
    private fun resetIfNewFlow(interaction: WorkflowMockEvent.Interaction) {
        val firstStepId = workflowIndex[interaction.workflow]?.second?.stepId
        val isFirstStep = firstStepId == interaction.step
        val callFromFirstWorkflowStep = callGraph
            .callsFor(WorkflowStepIdentity(interaction.workflow, interaction.step))
            .any { it.caller in firstStepCalls }
        if (!(isFirstStep || callFromFirstWorkflowStep)) return
        // Nothing is recorded yet, so the current number is reused: the first hit on a first step
        // stays Flow1, and a later hit with 3 entries clears them and becomes Flow2.
        if (flowEntries.isEmpty() && seenCalls.isEmpty()) return

        flowEntries.clear()
        flowCounter.incrementAndGet()
        seenCalls.clear()
    }

    private fun notifyCallees(calls: List<WorkflowCallObservation>, interaction: WorkflowMockEvent.Interaction) {
        for (call in calls) {
            val log = """
                Observed the first interaction in workflow ${call.targetWorkflow},
                Called by step ${call.caller.stepId} in workflow ${call.caller.workflowId}.
                The outcome is unknown because the mock cannot observe when the called workflow completes.
                ---
                Active Step: ${interaction.name}
                Callee source: ${call.source}
                """.trimIndent()

            // runCatching means a hook that throws does not stop the remaining hooks or this
            // dispatcher.
            WorkflowMockEvent.WorkflowCallObserved(
                call.caller.workflowId,
                call.caller.stepId,
                call.targetWorkflow,
                call.source,
                "${call.caller.workflowId}.${call.caller.stepId} → ${call.targetWorkflow}",
                log
            ).also { event ->
                hooks.forEach { runCatching { it.onEvent(event) } }
            }
        }
    }

    private fun broadcastDiagram() {
        val diagram = renderDiagram()
        hooks.onEachListener { it.onDiagram("Flow${flowCounter.get()}", diagram) }
    }

    private fun renderDiagram() = MermaidGenerator(
        document = spec,
        stepResults = flowEntries,
        stepIndex = seenCalls
    ).render()

    private fun recordFlowStep(workflow: Workflow, interaction: WorkflowMockEvent.Interaction) {
        // Throws NoSuchElementException if the interaction names a step the workflow does not
        // have.
        val step = workflow.steps.first { it.stepId == interaction.step }
        val mergedStore = interaction.store.mergeWith(store)
        // Any stub result other than Success becomes a failure that carries the interaction
        // details.
        val result = when (interaction.stubResult) {
            TestResult.Success -> Result.Success()
            else -> Result.Failure(interaction.details)
        }
        val actions = step.collectActions(result.isSuccess(), workflow, mergedStore)
        // Actions are computed before store takes this step's outputs, so they see only
        // mergedStore.
        store = store.mergeWith(step.storeOutput(workflow.workflowId, mergedStore))

        // The record keeps both the interaction's own store and the updated store.
        flowEntries += ArazzoTestResultRecord(
            ArazzoStep("Flow${flowCounter.get()}"),
            ExecutionResult(workflow, step, result, interaction.store, store, actionResults = actions),
            interaction.name
        )
    }

    // Returns the calls not yet seen in this flow and remembers them
    private fun collectNewCalls(interaction: WorkflowMockEvent.Interaction): List<WorkflowCallObservation> {
        val calls = callGraph.callsFor(WorkflowStepIdentity(interaction.workflow, interaction.step))
        val newCalls = mutableListOf<WorkflowCallObservation>()
        for (call in calls) {
            // The key is only the caller step, so each caller step gives at most one new call per
            // flow.
            val key = call.caller.workflowId to call.caller.stepId
            if (key !in seenCalls) {
                seenCalls[key] = flowEntries.size
                newCalls.add(call)
            }
        }
        return newCalls
    }
}

/*
 * Runs a single workflow step. It checks the license for the step's protocol, attaches the
 * workflow's configured inputs to the context and validates the workflow against that context.
 * Call steps go to the injected invoker with narrowed settings, and all other steps execute
 * directly. The returned context is always the input-bearing context merged with the result's
 * updated store.
 */
package io.ralraro.arazzo.internal.execution2

import io.ralraro.arazzo.internal.execution.ArazzoStep
import io.ralraro.arazzo.internal.execution.ExecutionResult
import io.ralraro.arazzo.internal.execution.LicenseCheck
import io.ralraro.arazzo.internal.execution.WorkflowDocument
import io.ralraro.arazzo.internal.workflow.Step
import io.ralraro.arazzo.internal.workflow.Step2
import io.ralraro.arazzo.internal.workflow.Workflow
import io.ralraro.arazzo.internal.workflow.WorkflowStep
import io.ralraro.core.log.consoleDebug
import io.ralraro.core.value.Value
import io.ralraro.license.core.LicenseRateLimitExceededException

internal class StepExecutor(
    private val settings: ArazzoStep,
    private val protocolGate: LicenseCheck,
    private val invoker: WorkflowInvoker,
) {
    @Throws(LicenseRateLimitExceededException::class)
    fun enforceProtocol(step: Step2) {
        // Only a concrete Step carries a protocol, so any other Step2 passes null to the license
        // check.
        protocolGate.checkLicense((step as? Step)?.protocol)
    }

    fun executeStep(workflow: Workflow, step: Step2, context: WorkflowDocument): StepExecution {
        consoleDebug("Executing step ${step.stepId}, workflow ${workflow.workflowId}")
        // Inputs are keyed by workflow id and attached before validation, so validation sees them.
        val ctx = context.withInputs(workflow.workflowId, settings.inputsFor(workflow.workflowId))
        workflow.validate(ctx)

        val execution = when (step) {
            is WorkflowStep -> executeCall(workflow, step, ctx)
            else -> StepExecution(runStep(workflow, step, ctx), ctx)
        }
        // Merges into ctx, not the caller's context, so the attached inputs survive into later
        // steps.
        return execution.copy(updatedStore = ctx.mergeWith(execution.result.updatedStore))
    }

    /**
     * The callback receives the inputs the call step resolved and returns the sub-workflow's
     * outcome to runStep.
     */
    private fun executeCall(workflow: Workflow, step: WorkflowStep, context: WorkflowDocument): StepExecution =
        step.runStep(workflow, context) { inputs ->
            invoker.invoke(step.targetDetails, inputs, buildContext(workflow, step, inputs))
        }

    /**
     * Narrows the input assertion to the callee. callSteps is a path of step ids, and only a path
     * that starts with this step is passed on. For example, [a, b] at step a becomes [b], re-keyed
     * to the target workflow, while [c] at step a yields no assertion.
     */
    private fun buildContext(workflow: Workflow, step: WorkflowStep, inputs: Map<String, Value>): ArazzoStep {
        val assertion = settings.inputAssertFor(workflow.workflowId)?.let { ia ->
            if (ia.callSteps.firstOrNull() != step.stepId) null
            else ia.copy(
                workflowId = step.targetDetails.workflowId,
                callSteps = ia.callSteps.drop(1)
            )
        }
        // The callee gets the same source but sees only its own inputs and assertion, keyed by its
        // workflow id.
        return ArazzoStep(
            name = settings.name,
            workflowToValues = mapOf(step.targetDetails.workflowId to inputs),
            workflowToSpecs = assertion?.let { mapOf(step.targetDetails.workflowId to it) } ?: emptyMap()
        )
    }

    /**
     * Uses the workflow's own settings, not this executor's.
     */
    private fun runStep(workflow: Workflow, step: Step2, context: WorkflowDocument): ExecutionResult =
        step.execute(workflow, context, workflow.settings)
}

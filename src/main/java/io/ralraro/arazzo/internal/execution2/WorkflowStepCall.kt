/*
 * Runs a call step: its parameters, resolved against the caller's document, become the callee's
 * inputs; the callee runs through the given invoker, and its outputs are what the step's own
 * outputs and criteria read as $outputs. A callee that fails makes the step fail with its cause.
 */
package io.ralraro.arazzo.internal.execution2

import io.ralraro.arazzo.external.RequestType
import io.ralraro.arazzo.external.ResponseType
import io.ralraro.arazzo.external.WorkflowCallDetails
import io.ralraro.arazzo.internal.execution.WorkflowDocument
import io.ralraro.arazzo.internal.workflow.Workflow
import io.ralraro.arazzo.internal.workflow.WorkflowStep
import io.ralraro.core.Result
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

internal fun WorkflowStep.runStep(
    workflow: Workflow,
    context: WorkflowDocument,
    invoke: (Map<String, Value>) -> WorkflowOutcome,
): StepExecution {
    // A parameter whose whole value is a runtime expression ($inputs.x, $steps.a.outputs.y) takes
    // the value it names; any other value is passed as written.
    val inputs = parameters.associate { parameter ->
        val value = parameter.value.toValue()
        parameter.name to when {
            value is StringValue && value.string.startsWith("$") -> context.getStepOutput(workflow.workflowId, value.string)
            else -> value
        }
    }
    val request = RequestType.WorkflowCallInputs(JSONObjectValue(inputs))
    val call = WorkflowCallDetails(targetDetails.workflowId, targetDetails.document.canonicalFile.path)
    val start = System.currentTimeMillis()
    val result = when (val outcome = invoke(inputs)) {
        is WorkflowOutcome.Completed -> {
            val calleeOutputs = WorkflowDocument(JSONObjectValue(mapOf("outputs" to outcome.outputs)))
            // The criteria read the workflow's $outputs, so they see the callee's there.
            val criteriaOutputs = WorkflowDocument().withWorkflowOutputsInternal(workflow.workflowId, outcome.outputs)
            run(
                workflow, context, criteriaOutputs, storeOutput(workflow.workflowId, calleeOutputs),
                request, start, ResponseType.WorkflowCallOutputs(outcome.outputs), System.currentTimeMillis()
            ) to outcome.inputAssertions
        }
        is WorkflowOutcome.Failed ->
            runFailure(workflow, Result.Failure(exceptionCauseMessage(outcome.failure)), context, request, start) to outcome.inputAssertions
    }
    val execution = result.first.copy(workflowCall = call)
    return StepExecution(execution, execution.updatedStore, result.second)
}

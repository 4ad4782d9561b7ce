/*
 * Builds failed ExecutionResults for a flow step by wrapping the error text in Result.Failure,
 * passing the same document as both context and response.
 */
package io.ralraro.arazzo.internal.execution2

import io.ralraro.arazzo.internal.execution.ExecutionResult
import io.ralraro.arazzo.internal.execution.WorkflowDocument
import io.ralraro.core.Result

internal fun FlowStep.createFailure(error: String, document: WorkflowDocument) = ExecutionResult(
    workflow = workflow,
    step = step,
    error = Result.Failure(error),
    context = document,
    response = document,
)

/**
 * Works like createFailure but also sets isPartial on the failure, which defaults to true.
 */
internal fun FlowStep.createFailureWithFlag(error: String, document: WorkflowDocument, isPartial: Boolean = true) = ExecutionResult(
    workflow = workflow,
    step = step,
    error = Result.Failure(error, isPartial = isPartial),
    context = document,
    response = document,
)

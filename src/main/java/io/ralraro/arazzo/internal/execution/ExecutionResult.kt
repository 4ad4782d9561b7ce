/*
 * Immutable record of one step's execution within a workflow, holding the core Result and two
 * WorkflowDocument snapshots, stepStore and updatedStore. It also carries optional request and
 * response objects with their timestamps, plus nested interactions, action results and criteria
 * results. Every field after updatedStore has a default, so callers set only what the step
 * actually produced. A boolean marks input-assert records.
 */
package io.ralraro.arazzo.internal.execution

import io.ralraro.arazzo.external.InteractionResult
import io.ralraro.arazzo.external.RequestType
import io.ralraro.arazzo.external.ResponseType
import io.ralraro.arazzo.external.WorkflowCallDetails
import io.ralraro.arazzo.internal.report.ActionExecutionResult
import io.ralraro.arazzo.internal.workflow.Step2
import io.ralraro.arazzo.internal.workflow.Workflow
import io.ralraro.core.Result

data class ExecutionResult(
    val workflow: Workflow,
    val step: Step2,
    val result: Result,
    val stepStore: WorkflowDocument,
    val updatedStore: WorkflowDocument,
    val request: RequestType? = null,
    val response: ResponseType? = null,
    val requestTime: Long? = null,
    val responseTime: Long? = null,
    val interactions: List<InteractionResult> = emptyList(),
    val actionResults: List<ActionExecutionResult> = emptyList(),
    val criteriaResults: List<CriteriaResult> = emptyList(),
    val isForInputAssert: Boolean = false,
    val workflowCall: WorkflowCallDetails? = null
)

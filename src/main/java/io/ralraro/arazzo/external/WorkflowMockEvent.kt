/*
 * Events a workflow mock reports, each tagged with its workflow and step. Interaction carries one
 * request/response exchange with times, results and the workflow store. WorkflowCallObserved
 * records a call into another workflow. Being sealed lets a `when` over these events be
 * exhaustive.
 */
package io.ralraro.arazzo.external

import io.ralraro.arazzo.internal.execution.WorkflowDocument
import io.ralraro.core.Result
import io.ralraro.reporter.model.TestResult

sealed interface WorkflowMockEvent {
   val workflow: String
   val step: String

   data class Interaction(
       override val workflow: String,
       override val step: String,
       val name: String,
       val result: Result,
       val details: String,
       val request: RequestType,
       val requestTime: Long,
       val response: ResponseType?,
       val responseTime: Long?,
       val stubResult: TestResult,
       val store: WorkflowDocument
   ): WorkflowMockEvent

   data class WorkflowCallObserved(
       override val workflow: String,
       override val step: String,
       val targetWorkflow: String,
       val source: String,
       val name: String,
       val details: String,
   ): WorkflowMockEvent
}

/*
 * Captures the outcome of one executed Arazzo step as a flat record for JSON reports. The
 * secondary constructor builds it from an ExecutionResult. It copies the workflow and step ids,
 * logged request and response strings, timings, interactions, action and criteria results, and the
 * step store as a map. The testResultText and resultReport getters are annotated for the same
 * testResult and result keys and supply text forms of those values. toHookTestRecord pairs this
 * record's verdict with the raw request and response objects from an ExecutionResult.
 */
package io.ralraro.arazzo.internal.report

import com.fasterxml.jackson.annotation.JsonGetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.external.HookTestRecord
import io.ralraro.arazzo.external.InteractionResult
import io.ralraro.arazzo.external.WorkflowCallDetails
import io.ralraro.arazzo.internal.execution.ArazzoStep
import io.ralraro.arazzo.internal.execution.CriteriaResult
import io.ralraro.arazzo.internal.execution.ExecutionResult
import io.ralraro.arazzo.internal.workflow.WorkflowStep
import io.ralraro.core.Result
import io.ralraro.reporter.model.TestResult

/**
 * Only calledWorkflow and workflowCall carry a NON_NULL include rule on their getters; the other
 * nullable fields have no such rule.
 */
data class ArazzoTestResultRecord(
    @field:JsonProperty("specId")
    val specId: String,
    @field:JsonProperty("specDisplayName")
    val specDisplayName: String? = null,
    @field:JsonProperty("inputContext")
    val inputContext: ArazzoStep,
    @field:JsonProperty("workflow")
    val workflow: String,
    @field:JsonProperty("step")
    val step: String,
    @field:JsonProperty("testDescription")
    val testDescription: String,
    @field:JsonProperty("request")
    val request: String? = null,
    @field:JsonProperty("requestTime")
    val requestTime: Long? = null,
    @field:JsonProperty("response")
    val response: String? = null,
    @field:JsonProperty("responseTime")
    val responseTime: Long? = null,
    @field:JsonProperty("interactions")
    val interactions: List<InteractionResult> = emptyList(),
    @field:JsonProperty("testResult")
    val testResult: TestResult,
    @field:JsonProperty("result")
    val result: Result,
    @field:JsonProperty("actionResults")
    val actionResults: List<ActionExecutionResult> = emptyList(),
    @field:JsonProperty("criteriaResults")
    val criteriaResults: List<CriteriaResult> = emptyList(),
    @field:JsonProperty("apiInformation")
    val apiInformation: ApiInformation,
    @field:JsonProperty("isForInputAssert")
    val isForInputAssert: Boolean,
    @field:JsonProperty("context")
    val context: Map<String, Any?>,
    @get:JsonInclude(JsonInclude.Include.NON_NULL)
    @field:JsonProperty("calledWorkflow")
    val calledWorkflow: String? = null,
    @get:JsonInclude(JsonInclude.Include.NON_NULL)
    @field:JsonProperty("workflowCall")
    val workflowCall: WorkflowCallDetails? = null,
) {
    // specId falls back to DEFAULT_SPEC_ID when omitted. request and response stay null when the
    // execution had none. calledWorkflow is set only when the step is a WorkflowStep.
    constructor(
        inputContext: ArazzoStep,
        executionResult: ExecutionResult,
        testDescription: String,
        specId: String = DEFAULT_SPEC_ID,
        specDisplayName: String? = null,
    ) : this(
        specId = specId,
        specDisplayName = specDisplayName,
        inputContext = inputContext,
        workflow = executionResult.workflow.workflowId,
        step = executionResult.step.stepId,
        testDescription = testDescription,
        request = executionResult.request?.toLogString(),
        requestTime = executionResult.requestTime,
        response = executionResult.response?.toLogString(),
        responseTime = executionResult.responseTime,
        interactions = executionResult.interactions,
        // Partial failures are reported as not covered
        testResult = when {
            // A partial failure becomes NotCovered, which testResultText renders as "skipped";
            // every other result keeps its own testResult().
            executionResult.result.isPartialFailure() -> TestResult.NotCovered
            else -> executionResult.result.testResult()
        },
        result = executionResult.result,
        actionResults = executionResult.actionResults,
        criteriaResults = executionResult.criteriaResults,
        apiInformation = summarize(executionResult),
        isForInputAssert = executionResult.isForInputAssert,
        context = executionResult.stepStore.toMap(),
        calledWorkflow = (executionResult.step as? WorkflowStep)?.workflowId,
        workflowCall = executionResult.workflowCall,
    )

    // Elapsed time is responseTime minus requestTime, in whatever unit the timestamps use; for
    // example, 1200 and 1500 give 300.
    fun duration(): Long = when {
        // If either timestamp is missing, the result is 0 instead of an error.
        responseTime == null || requestTime == null -> 0L
        else -> responseTime - requestTime
    }

    // Turns the verdict into text for the report.
    @get:JsonGetter("testResult")
    val testResultText: String
        get() = when (testResult) {
            // Success is written as "success".
            TestResult.Success -> "success"
            // NotCovered, which includes partial failures, is written as "skipped".
            TestResult.NotCovered -> "skipped"
            // Error is written as "error", and every remaining value falls through to "failed".
            TestResult.Error -> "error"
            else -> "failed"
        }

    // Writes result as its reportString rather than as the object itself.
    @get:JsonGetter("result")
    val resultReport: String
        get() = result.reportString()

    @JsonIgnore
    fun toHookTestRecord(executionResult: ExecutionResult): HookTestRecord {
        // Description, ids and verdict come from this record, but request, response, timings,
        // interactions and workflowCall come from the argument. The argument should therefore be
        // the ExecutionResult this record was built from, or the two halves disagree.
        return HookTestRecord(
            name = testDescription,
            workflow = workflow,
            step = step,
            request = executionResult.request,
            requestTime = executionResult.requestTime,
            response = executionResult.response,
            responseTime = executionResult.responseTime,
            interactions = executionResult.interactions,
            testResult = testResult,
            result = result,
            workflowCall = executionResult.workflowCall,
        )
    }

    companion object {
        /**
         * The spec id used when the secondary constructor is called without one.
         */
        const val DEFAULT_SPEC_ID = "default"
    }
}

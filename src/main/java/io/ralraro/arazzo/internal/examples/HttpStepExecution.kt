/*
 * Generates the mock example of one OpenAPI step for one input context. The request holds the
 * step's parameters and body with their runtime expressions resolved against the context (auth
 * placeholders left out). The response is generated from the operation's response pattern, narrowed
 * by the step's criteria as the context expects them to hold or fail: pinned body values, headers
 * and status. The step's outputs are then read from that exchange, as a run of the step reads them
 * from a real one, and stored in the context for the steps after it.
 */
package io.ralraro.arazzo.internal.examples

import io.ralraro.arazzo.internal.criteria.evaluation.CriteriaContext
import io.ralraro.arazzo.internal.execution.WorkflowDocument
import io.ralraro.arazzo.internal.matching.values.ExpressionEvaluator
import io.ralraro.arazzo.internal.oauth.ParameterRules
import io.ralraro.arazzo.internal.workflow.Condition2
import io.ralraro.arazzo.internal.workflow.HttpStep
import io.ralraro.arazzo.internal.workflow.ParameterLocation
import io.ralraro.arazzo.internal.workflow.Step2
import io.ralraro.arazzo.internal.workflow.Workflow

internal class HttpStepExecution(
    override val id: Workflow,
    override val step: HttpStep,
    private val schemaLookup: CriteriaContext,
) : StepExecution<HttpStep> {
    override fun execute(context: ExtendedContext, batches: List<ExampleBatch<Step2>>): WorkflowExamples {
        val evaluator = ExpressionEvaluator { expression -> context.resolveValue(expression) }
        val (scenario, criterion) = resolveConditionB(context, Condition2.ConditionKindB(step.apiData.scenario(step)))
            ?: (step.apiData.scenario(step) to null)
        val request = resolveParameters(evaluator).filterNot { ParameterRules.isReserved(it) }
            .fold(HttpPartialExampleData(step, scenario, contextName = context.base.name)) { data, parameter ->
                data.setRequestParameter(parameter.name, parameter.value.toValue(), parameter.location)
            }
            .let { data -> step.requestBody?.resolvePayload()?.let { data.setRequestBody(evaluator.resolve(it)) } ?: data }
        val response = buildPattern(scenario.httpResponsePattern.body, criterion, scenario.resolver, schemaLookup)
        val withHeaders = StepExecution.headerMatcher.headers(response.constraints).entries
            .fold(request.setResponseBody(response.pattern.generate(scenario.resolver))) { data, (name, value) ->
                data.setResponseParameter(name, value, ParameterLocation.HEADER)
            }
        val example = (response.constraints[STATUS_CODE] as? Number)?.let { withHeaders.withStatus(it.toInt()) } ?: withHeaders
        return WorkflowExamples.CurrentWorkflowExamples(withOutputs(context, example), listOf(example))
    }

    private fun withOutputs(context: ExtendedContext, example: HttpPartialExampleData): ExtendedContext {
        val exchange = (example.toExamples(step.stepId).single() as StepExample.HttpExample).mockData.let { it.partial ?: it }
        val document = WorkflowDocument(HttpStep.requestToJson(exchange.request)).mergeWith(WorkflowDocument(HttpStep.responseToJson(exchange.response)))
        val outputs = step.storeOutput(context.workflowId, document)
        return context.withContextValue(WorkflowDocument(context.asJSONObject()).mergeWith(outputs).root)
    }

    private companion object {
        const val STATUS_CODE = "\$statusCode"
    }
}

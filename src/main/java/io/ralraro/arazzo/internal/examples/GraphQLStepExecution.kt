/*
 * The mock serves OpenAPI steps only, so a GraphQL step gets no example and leaves the context as it is;
 * this is logged once per step and input context.
 */
package io.ralraro.arazzo.internal.examples

import io.ralraro.arazzo.internal.criteria.evaluation.CriteriaContext
import io.ralraro.arazzo.internal.workflow.GraphQLStep
import io.ralraro.arazzo.internal.workflow.Step2
import io.ralraro.arazzo.internal.workflow.Workflow
import io.ralraro.core.log.consoleLog

internal class GraphQLStepExecution(
    override val id: Workflow,
    override val step: GraphQLStep,
    private val schemaLookup: CriteriaContext,
) : StepExecution<GraphQLStep> {
    override fun execute(context: ExtendedContext, batches: List<ExampleBatch<Step2>>): WorkflowExamples {
        consoleLog("No mock example is generated for GraphQL step ${step.stepId} of workflow ${id.workflowId} in context ${context.base.name}")
        return WorkflowExamples.CurrentWorkflowExamples(context, emptyList())
    }
}

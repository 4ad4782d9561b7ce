/*
 * Generates mock examples for a workflow step whose target is another workflow, then writes that
 * workflow's outputs back into the caller's context. `execute` runs four stages in order: resolve
 * the step's givens from the shared WorkflowDocument, generate examples for the target with those
 * givens, read the target's outputs from the nested result, and run the step against a document
 * carrying those outputs. The `generated` set records every invocation (target plus givens)
 * already being expanded on the current path. A repeated invocation stops with a ContractException
 * instead of being expanded again. The remaining overrides keep the StepExecution defaults.
 */
package io.ralraro.arazzo.internal.examples

import io.ralraro.arazzo.internal.criteria.Criterion
import io.ralraro.arazzo.internal.criteria.evaluation.CriteriaContext
import io.ralraro.arazzo.internal.execution.WorkflowDocument
import io.ralraro.arazzo.internal.matching.values.ExpressionEvaluator
import io.ralraro.arazzo.internal.workflow.Condition2
import io.ralraro.arazzo.internal.workflow.Parameter2
import io.ralraro.arazzo.internal.workflow.Step2
import io.ralraro.arazzo.internal.workflow.StepTarget
import io.ralraro.arazzo.internal.workflow.Workflow
import io.ralraro.arazzo.internal.workflow.WorkflowResolver
import io.ralraro.arazzo.internal.workflow.WorkflowStep
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

/**
 * `id` is the calling workflow, `step` the step inside it, and `generated` the invocations
 * already expanded by enclosing runners.
 */
internal class MockStepRunner(
    override val id: Workflow,
    override val step: WorkflowStep,
    private val generated: Set<WorkflowInvocation>
): StepExecution<WorkflowStep> {
    override fun execute(
        extendedContext: ExtendedContext,
        examples: List<ExampleBatch<Step2>>
    ): WorkflowExamples {
        // This document is kept and passed to buildResult, so the final merge starts from the
        // caller's state before any nested generation.
        val document = WorkflowDocument(extendedContext.asJSONObject())
        val inputs = resolveGivens(document)
        val generation = generateExamples(extendedContext, inputs)
        return buildResult(document, extendedContext, generation)
    }

    /**
     * Each given is looked up as a step output scoped to the calling workflow's id.
     */
    private fun resolveGivens(document: WorkflowDocument): Map<String, Value> {
        return resolveParameters(ExpressionEvaluator { given ->
            document.getStepOutput(id.workflowId, given)
        }).associate { it.name to it.value.toValue() }
    }

    private fun generateExamples(extendedContext: ExtendedContext, givens: Map<String, Value>): WorkflowExampleGeneration {
        // An invocation is identified by target details and resolved givens, so the same target
        // with different givens is still allowed.
        val invocation = WorkflowInvocation(step.targetDetails, givens)
        if (invocation in generated) throw ContractException("Mock examples already generated for this invocation of '${step.workflowId}'")

        val target = step.targetDetails.workflow
        // The nested context seeds the target workflow with the givens as outputs of this step.
        val subContext = extendedContext.withStepOutputs(target.workflowId, givens, step.stepId)
        // `plus` returns a new set, so only the nested descent sees this invocation; sibling steps
        // keep the original set.
        val extendedPropagated = generated.plus(invocation)
        // The resolver is built from the target alone.
        return ExampleGenerator(WorkflowResolver(listOf(target))).generateWorkflow(target, subContext, extendedPropagated)
    }

    private fun buildResult(
        document: WorkflowDocument,
        extendedContext: ExtendedContext,
        generation: WorkflowExampleGeneration
    ): WorkflowExamples.NestedWorkflowExamples {
        // Outputs come from the nested generation's context, not from the caller's document.
        val outputs = WorkflowDocument(generation.context.asJSONObject()).getWorkflowOutputs(step.targetDetails.workflowId)
        val examples = generation.examples
        return WorkflowExamples.NestedWorkflowExamples(resolveStep(document, extendedContext, outputs), examples)
    }

    private fun resolveStep(
        document: WorkflowDocument,
        extendedContext: ExtendedContext,
        output: JSONObjectValue
    ): ExtendedContext {
        // Outputs are stored under the calling workflow's id and, for a local reference, also
        // under the target workflow's own id.
        val newDocument = document.withWorkflowOutputs(id.workflowId, output)
        val updatedDocument = when (val target = step.workflowTarget) {
            is StepTarget.LocalWorkflow -> newDocument.withWorkflowOutputs(target.reference.workflowId, output)
            is StepTarget.ExternalWorkflow -> newDocument
        }
        // The step is run with lookups against the updated document, so its expressions can read
        // the target's outputs.
        val result = step.storeOutputs(id.workflowId) { given ->
            updatedDocument.getStepOutput(id.workflowId, given)
        }

        // The merge starts from the original document; the outputs set above reach the context
        // only through what storeOutputs returns.
        return extendedContext.withContextValue(document.mergeWith(result).root)
    }

    /**
     * This override and the three below only delegate to the StepExecution defaults.
     */
    override fun buildPattern(
        pattern: Pattern,
        criterion: Criterion?,
        resolver: Resolver,
        context: CriteriaContext
    ): MockSource = super.buildPattern(pattern, criterion, resolver, context)

    override fun <V> resolveConditionB(context: ExtendedContext, condition: Condition2.ConditionKindB<V>): Pair<V, Criterion?>? {
        return super.resolveConditionB(context, condition)
    }

    override fun <V> resolveConditionA(context: ExtendedContext, condition: Condition2.ConditionKindA<V>): Pair<List<V>, Criterion?>? {
        return super.resolveConditionA(context, condition)
    }

    override fun resolveParameters(evaluator: ExpressionEvaluator): List<Parameter2> {
        return super.resolveParameters(evaluator)
    }
}

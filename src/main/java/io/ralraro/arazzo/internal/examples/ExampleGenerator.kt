/*
 * Generates the mock examples of a specification. Each workflow is walked once per input context
 * of the input file (a workflow the file leaves out gets one DEFAULT context), its steps in order:
 * each step's execution gives its examples and the context the next step starts from, a call to
 * another workflow walking that workflow's steps in turn. After the last step the workflow's
 * outputs are stored in the context. Every example is named after its workflow, step and context.
 */
package io.ralraro.arazzo.internal.examples

import io.ralraro.arazzo.internal.criteria.evaluation.CriteriaContext
import io.ralraro.arazzo.internal.execution.WorkflowDocument
import io.ralraro.arazzo.internal.execution.WorkflowInputs
import io.ralraro.arazzo.internal.workflow.Step2
import io.ralraro.arazzo.internal.workflow.Workflow
import io.ralraro.arazzo.internal.workflow.WorkflowResolver
import java.io.File

internal class ExampleGenerator(private val spec: WorkflowResolver, private val inputFile: File? = null) {
    fun generate(): List<StepExample<Step2>> {
        val inputs = inputFile?.let(::WorkflowInputs) ?: WorkflowInputs(emptyMap())
        return spec.steps.flatMap { workflow ->
            inputs.contextsFor(workflow.workflowId).toList().flatMap { context ->
                generateWorkflow(workflow, ExtendedContext(workflow.workflowId, context), emptySet()).examples.flatMap { example ->
                    val batch = example.partialExample
                    batch.toExamples(ExampleMatcher.exampleName(example.workflowId, batch.step.stepId, context.name))
                }
            }
        }
    }

    fun generateWorkflow(target: Workflow, context: ExtendedContext, invocations: Set<WorkflowInvocation>): WorkflowExampleGeneration {
        val (finalContext, examples) = target.steps.fold(context to emptyList<WorkflowPartialExample>()) { (current, generated), step ->
            val batches = generated.filter { it.workflowId == target.workflowId }.map { it.partialExample }
            val execution = StepExecution.StepFactory.create(step, target, CriteriaContext(ContextEvaluator(current)), invocations)
            when (val result = execution.execute(current, batches)) {
                is WorkflowExamples.CurrentWorkflowExamples -> result.context to generated + result.examples.map { WorkflowPartialExample(target.workflowId, it) }
                is WorkflowExamples.NestedWorkflowExamples -> result.context to generated + result.examples
            }
        }
        val outputs = target.storeOutputs(WorkflowDocument(finalContext.asJSONObject()))
        return WorkflowExampleGeneration(finalContext.withContextValue(outputs.root), examples)
    }
}

/*
 * Holds one parsed workflow and the operations run against a shared WorkflowDocument. validate
 * checks the document's inputs entry for this workflow against the inputs pattern. storeOutputs
 * resolves each output expression from the document and returns the document built by
 * withWorkflowOutputs, so callers must keep that returned value. createResolver merges pattern
 * definitions from the steps and the workflow into one Resolver, and withStepDefaults passes this
 * workflow's id to every step through withSource.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.execution.WorkflowDocument
import io.ralraro.arazzo.internal.parser.models.OutputValue
import io.ralraro.core.Resolver
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.AnyValuePattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.attempt
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue

data class Workflow(
    val workflowId: String,
    val summary: String? = null,
    val description: String? = null,
    val inputs: Pattern = AnyValuePattern,
    val dependsOn: List<String> = emptyList(),
    val steps: List<Step2> = emptyList(),
    val successActions: List<SuccessAction> = emptyList(),
    val failureActions: List<OnFailureAction> = emptyList(),
    val parameters: List<Parameter2> = emptyList(),
    val outputs: Map<String, OutputValue> = emptyMap(),
    val resolver: Resolver,
    val settings: ArazzoSettings = ArazzoSettings(),
) {
    fun validate(document: WorkflowDocument) {
        val inputsValue = document.getStepOutput(workflowId, "inputs")
        // A mismatch is tagged with the INPUTS breadcrumb and this workflow, then thrown rather
        // than returned.
        inputs.matches(inputsValue, resolver).breadCrumb(INPUTS_KEY).addWorkflowCrumb(this).throwOnFailure()
    }

    fun storeOutputs(document: WorkflowDocument): WorkflowDocument {
        val outputMappings = outputs.toExpressionMap()
        // Outputs whose expression cannot be resolved are stored as null
        val outputValue = outputMappings.mapValues { (_, v) ->
            runCatching { document.getStepOutput(workflowId, v.strip()) }.getOrElse {
                consoleLog("Could not store workflow $workflowId output, missing value: $v, defaulting to null")
                NullValue
            }
        }
        return document.withWorkflowOutputs(workflowId, JSONObjectValue(outputValue))
    }

    fun createResolver(): Resolver {
        // A failure raised while merging is reported under the STEP breadcrumb.
        return attempt(breadCrumb = "STEP") { mergeResolvers() }
    }

    fun withStepDefaults(): Workflow {
        return copy(steps = steps.map { it.withSource(workflowId) })
    }

    private fun mergeResolvers(): Resolver {
        // Only steps of type Step contribute, and each resolver access carries its stepId as a
        // breadcrumb, so a failing step is named.
        val stepResolvers = steps.filterIsInstance<Step>().map { step -> attempt(breadCrumb = step.stepId) { step.resolver } }
        val mergedPatterns = buildMap {
            (stepResolvers + resolver).forEach { putAll(it.newPatterns) }
        }
        // Only newPatterns are carried over, and every other setting of the source resolvers is
        // dropped.
        return Resolver(newPatterns = mergedPatterns)
    }
}

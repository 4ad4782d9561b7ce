/*
 * Parses a JSON inputs document keyed by workflow name into ArazzoStep contexts and works out the
 * values each context sees by layering merges. The top-level DEFAULT entry supplies global values.
 * Each workflow's DEFAULT context adds workflow-wide values on top of them, and each named context
 * overrides both. contextsFor resolves one workflow, while contextsForWorkflows regroups several
 * workflows by shared context name into combined steps. All parsing and precomputation happen in
 * the initializers, so malformed input fails at construction.
 */
package io.ralraro.arazzo.internal.execution

import io.ralraro.arazzo.internal.merge.ConflictPolicy
import io.ralraro.arazzo.internal.merge.ValueMerger
import io.ralraro.core.pattern.readValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import java.io.File

class WorkflowInputs(inputs: Map<String, Value>) {
    companion object {
        const val DEFAULT_WORKFLOW = "DEFAULT"
        private val valueMerger = ValueMerger(conflictPolicy = ConflictPolicy.PREFER_RIGHT)
    }

    /**
     * The file's root must be a JSON object; any other value raises ClassCastException naming the
     * actual type.
     */
    constructor(file: File) : this(
        readValue(file).let { value ->
            value as? JSONObjectValue
                ?: throw ClassCastException(
                    "Expected ${JSONObjectValue::class.simpleName} but got ${value::class.simpleName}"
                )
        }.jsonObject
    )

    /**
     * The DEFAULT key holds one object, which becomes a single step. Every other key holds an
     * object mapping context name to object, giving one step per context. Any level that is not an
     * object throws IllegalArgumentException.
     */
    private val contextsByWorkflow: Map<String, List<ArazzoStep>> =
        inputs.mapValues { (workflow, value) ->
            when (workflow) {
                DEFAULT_WORKFLOW -> listOf(ArazzoStep.fromJson(
                    workflow = workflow,
                    context = DEFAULT_WORKFLOW,
                    value = value as? JSONObjectValue
                        ?: throw IllegalArgumentException("DEFAULT root must be a JSON object")
                ))

                else ->
                    (value as? JSONObjectValue
                        ?: throw IllegalArgumentException("Workflow '$workflow' must be a JSON object"))
                        .jsonObject
                        .entries
                        .map { (context, raw) ->
                            ArazzoStep.fromJson(
                                workflow = workflow,
                                context = context,
                                value = raw as? JSONObjectValue
                                    ?: throw IllegalArgumentException(
                                        "Context '$context' in '$workflow' must be a JSON object"
                                    )
                            )
                        }
            }
        }

    /**
     * Global defaults are the values of the step named DEFAULT under the DEFAULT key, or empty
     * when there is none.
     */
    private val defaultValues: Map<String, Value> =
        contextsByWorkflow[DEFAULT_WORKFLOW]
            ?.firstOrNull { it.name == DEFAULT_WORKFLOW }
            ?.valuesFor(DEFAULT_WORKFLOW)
            .orEmpty()

    /**
     * Per-workflow baseline: the global defaults merged with the workflow's own DEFAULT context,
     * passed as the right argument so the workflow's values take precedence under PREFER_RIGHT.
     */
    private val workflowValues: Map<String, Map<String, Value>> =
        contextsByWorkflow.mapValues { (workflow, contexts) ->
            val workflowDefault =
                contexts.firstOrNull { it.name == DEFAULT_WORKFLOW }
                    ?.valuesFor(workflow)
                    .orEmpty()

            mergeValues(defaultValues, workflowDefault)
        }

    fun contextsFor(workflow: String): Sequence<ArazzoStep> {
        val baseContexts = contextsByWorkflow[workflow].orEmpty().asSequence()
        // A workflow missing from the inputs falls back to the global defaults.
        val defaults = workflowValues[workflow] ?: defaultValues

        // Each context's values are merged over the baseline, so baseline {a:1,b:1} and context
        // {b:2} give {a:1,b:2}. With no contexts, a single DEFAULT step carrying only the baseline
        // is returned, so the sequence is never empty.
        return baseContexts.map { context ->
            context.copy(
                workflowToValues = mapOf(
                    workflow to mergeValues(defaults, context.valuesFor(workflow))
                )
            )
        }.ifEmpty {
            sequenceOf(
                ArazzoStep(
                    name = DEFAULT_WORKFLOW,
                    workflowToValues = mapOf(workflow to defaults)
                )
            )
        }
    }

    /**
     * By default this covers every workflow in the inputs except DEFAULT itself.
     */
    fun contextsForWorkflows(workflows: List<String> = contextsByWorkflow.keys.filterNot { it == DEFAULT_WORKFLOW }): Sequence<ArazzoStep> {
        val contextsByWorkflowAndName = workflows.associateWith { workflow ->
            contextsFor(workflow).associateBy { it.name }
        }
        // Context names are collected in first-seen order. Because contextsFor never returns an
        // empty sequence, this list is empty only when workflows is empty, which yields one bare
        // DEFAULT step.
        val contextNames = contextsByWorkflowAndName.values.flatMap { it.keys }.distinct()
        return contextNames.asSequence()
            .map { name -> buildContext(contextsByWorkflowAndName, name) }
            .ifEmpty { sequenceOf(ArazzoStep(name = DEFAULT_WORKFLOW)) }
    }

    // Falls back to the DEFAULT context when the named context has no values for the workflow,
    // and then to the workflow's baseline values
    private fun findValues(
        contexts: Map<String, ArazzoStep>,
        name: String,
        workflow: String,
    ): Map<String, Value> =
        contexts[name]?.valuesFor(workflow) ?: contexts[DEFAULT_WORKFLOW]?.valuesFor(workflow)
            ?: workflowValues[workflow] ?: defaultValues

    /**
     * Unlike findValues, there is no DEFAULT fallback: a workflow without the named context
     * contributes no spec.
     */
    private fun findSpec(
        contexts: Map<String, ArazzoStep>,
        name: String,
        workflow: String,
    ): InputAssert? =
        contexts[name]?.specFor(workflow)

    private fun mergeValues(first: Map<String, Value>, second: Map<String, Value>): Map<String, Value> {
        return valueMerger.mergeObject(JSONObjectValue(first), JSONObjectValue(second)).jsonObject
    }

    private fun buildContext(contextsByWorkflowAndName: Map<String, Map<String, ArazzoStep>>, name: String): ArazzoStep {
        return ArazzoStep(
            name = name,
            workflowToValues = contextsByWorkflowAndName.mapValues { (workflow, contexts) -> findValues(contexts, name, workflow) },
            workflowToSpecs = contextsByWorkflowAndName.mapNotNull { (workflow, contexts) -> findSpec(contexts, name, workflow)?.let { workflow to it } }.toMap()
        )
    }
}

/*
 * Holds all run state as one immutable JSON object, keyed as workflows.<id>.inputs,
 * workflows.<id>.steps.<stepId>.outputs and workflows.<id>.outputs. Every with* method and every
 * merge returns a new WorkflowDocument wrapping the result, so callers must keep the returned
 * instance. Reads resolve dotted paths against root, and parseWorkflow lifts one workflow's
 * sections to the top level before conversion to plain maps. merge and applyChanges combine
 * documents, for example state built in parallel or in a nested run.
 */
package io.ralraro.arazzo.internal.execution

import io.ralraro.arazzo.internal.expression.ExpressionPaths
import io.ralraro.arazzo.internal.merge.ConflictPolicy
import io.ralraro.arazzo.internal.merge.ValueMerger
import io.ralraro.arazzo.internal.support.values.ConversionContext
import io.ralraro.arazzo.internal.support.values.PayloadMapper
import io.ralraro.arazzo.internal.support.values.ValueLookup
import io.ralraro.arazzo.internal.support.values.ValueUpdater
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

class WorkflowDocument(val root: JSONObjectValue = JSONObjectValue(emptyMap())) {
    fun withInputs(workflowId: String, inputs: Map<String, Value>): WorkflowDocument {
        // Fails with IllegalStateException if the updated root is not a JSON object.
        val updated = valueUpdater.update(root, "workflows.$workflowId.inputs", JSONObjectValue(inputs)) as? JSONObjectValue
            ?: throw IllegalStateException("Result cannot be cast to expected type: ${JSONObjectValue::class}")
        return WorkflowDocument(updated)
    }

    fun withStepOutputs(
        workflowId: String,
        stepId: String,
        outputs: JSONObjectValue,
    ): WorkflowDocument {
        // Empty outputs return this unchanged, so no empty outputs entry is created for the step.
        if (outputs.jsonObject.isEmpty()) return this
        val updated = valueUpdater.update(
            root,
            "workflows.$workflowId.steps.$stepId.outputs",
            outputs,
        ) as? JSONObjectValue
            ?: throw IllegalStateException("Result cannot be cast to expected type: ${JSONObjectValue::class}")
        return WorkflowDocument(updated)
    }

    fun withWorkflowOutputs(workflowId: String, outputs: JSONObjectValue): WorkflowDocument {
        if (outputs.jsonObject.isEmpty()) return this
        return withWorkflowOutputsInternal(workflowId, outputs)
    }

    fun getStepOutput(
        workflowId: String,
        stepReference: String,
    ): Value {
        // The reference is qualified with the workflow id so that it resolves from root.
        val qualifiedReference = ExpressionPaths.qualifyReference(stepReference, workflowId)
        return lookup.lookup(root, qualifiedReference)
    }

    fun getWorkflowOutputs(
        workflowId: String,
    ): JSONObjectValue {
        val workflow = parseWorkflow(workflowId)
        // A missing or non-object outputs entry yields an empty object rather than an error.
        return workflow.jsonObject["outputs"] as? JSONObjectValue
            ?: JSONObjectValue(emptyMap())
    }

    /**
     * Unlike withWorkflowOutputs, this writes even an empty outputs object.
     */
    fun withWorkflowOutputsInternal(
        workflowId: String,
        outputs: JSONObjectValue,
    ): WorkflowDocument {
        val updated = valueUpdater.update(
            root,
            "workflows.$workflowId.outputs",
            outputs,
        ) as? JSONObjectValue
            ?: throw IllegalStateException("Result cannot be cast to expected type: ${JSONObjectValue::class}")
        return WorkflowDocument(updated)
    }

    fun mergeWith(other: WorkflowDocument): WorkflowDocument {
        // The merger uses PREFER_RIGHT with other as the right-hand side.
        val merged = merger.mergeObject(root, other.root)
        return WorkflowDocument(merged)
    }

    // Applies the changes made between before and after on top of this document.
    fun applyChanges(before: WorkflowDocument, after: WorkflowDocument): WorkflowDocument {
        // The target is this document's root, not before or after.
        return WorkflowDocument(applyDiff(before.root, after.root, root))
    }

    fun toWorkflowMap(workflowId: String): Map<String, Any?> {
        return converter.toMap(parseWorkflow(workflowId), ConversionContext(Unit))
    }

    fun workflowOutputsMap(workflowId: String): Map<String, Any?> {
        val outputs = getWorkflowOutputs(workflowId)
        return converter.toMap(outputs, ConversionContext(Unit))
    }

    // Exposes the workflow's inputs, steps and outputs at the top level of the document.
    private fun parseWorkflow(workflowId: String): JSONObjectValue {
        val workflow = try {
            // Any lookup failure or failed cast falls back to an empty workflow, so an unknown id
            // gives empty inputs, steps and outputs.
            lookup.lookup(root, "workflows.$workflowId") as JSONObjectValue
        } catch (e: Throwable) {
            JSONObjectValue(emptyMap())
        }
        fun value(name: String): Value = workflow.jsonObject[name] ?: JSONObjectValue(emptyMap())

        // The three added keys replace any top-level keys of root with the same names, and all
        // other top-level keys are kept.
        return root.copy(
            jsonObject = root.jsonObject + mapOf(
                "inputs" to value("inputs"),
                "steps" to value("steps"),
                "outputs" to value("outputs"),
            ),
        )
    }

    private fun applyDiff(
        before: JSONObjectValue,
        after: JSONObjectValue,
        target: JSONObjectValue,
    ): JSONObjectValue {
        // The union covers keys that were added as well as keys that were removed.
        val keys = before.jsonObject.keys + after.jsonObject.keys
        val merged = keys.fold(target.jsonObject) { acc, key ->
            applyKeyDiff(before.jsonObject, after.jsonObject, acc, key)
        }
        return target.copy(jsonObject = merged)
    }

    // Unchanged keys keep the target's value, removed keys are dropped, changed keys take the new value.
    private fun applyKeyDiff(
        before: Map<String, Value>,
        after: Map<String, Value>,
        target: Map<String, Value>,
        key: String,
    ): Map<String, Value> {
        // For example, with before {a:1}, after {a:1,b:2} and target {a:5}, a is unchanged and
        // keeps 5, and b is added, giving {a:5,b:2}.
        if (before[key] == after[key]) return target
        // Keys come from the union, so a key missing from after was in before and was removed.
        if (!after.containsKey(key)) return target - key
        val updated = after.getValue(key)
        val current = target[key]
        return target + (key to mergeValue(before[key], updated, current))
    }

    // Nested objects are merged recursively; any other value replaces the current one.
    private fun mergeValue(before: Value?, after: Value, current: Value?): Value {
        // Recursion needs after and current to be objects and before to be absent or an object; a
        // string that became an object replaces current whole.
        if (after is JSONObjectValue && current is JSONObjectValue && (before == null || before is JSONObjectValue)) {
            // A missing before counts as empty, so every key of after is treated as changed.
            val base = before as JSONObjectValue? ?: JSONObjectValue(emptyMap())
            return applyDiff(base, after, current)
        }
        return after
    }

    fun toMap(): Map<String, Any?> {
        return converter.toMap(root, ConversionContext(Unit))
    }

    companion object {
        private val converter = PayloadMapper()
        private val lookup = ValueLookup()
        private val valueUpdater = ValueUpdater()
        private val merger = ValueMerger(conflictPolicy = ConflictPolicy.PREFER_RIGHT)
    }
}

/*
 * Keeps an immutable JSON context for a workflow run, where reads and writes use paths qualified
 * by the current workflowId and every change returns a new copy. withStepOutputs moves into a
 * nested context, changing workflowId and extending invocationPath while rootWorkflowId stays
 * fixed. findResult uses that root and path to locate a recorded result.
 */
package io.ralraro.arazzo.internal.examples

import io.ralraro.arazzo.internal.execution.ArazzoStep
import io.ralraro.arazzo.internal.execution.InputAssert
import io.ralraro.arazzo.internal.expression.ExpressionPaths
import io.ralraro.arazzo.internal.support.values.ValueLookup
import io.ralraro.arazzo.internal.support.values.ValueUpdater
import io.ralraro.arazzo.internal.workflow.Action
import io.ralraro.arazzo.internal.workflow.Step2
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

/**
 * contextValue defaults to the base step's context and rootWorkflowId to the starting workflowId.
 */
data class ExtendedContext(
    val workflowId: String,
    val base: ArazzoStep,
    private val contextValue: JSONObjectValue = base.toContextValue(),
    private val rootWorkflowId: String = workflowId,
    private val invocationPath: List<String> = emptyList()
) {
    val basePath: String = base.basePath()

    fun resolveValue(path: String): Value =
        valueLookup.lookup(contextValue, ExpressionPaths.qualifyReference(path, workflowId))

    /**
     * Requires the update to yield a non-null JSON object, or the !! or cast throws; this instance
     * stays unchanged.
     */
    fun withValue(path: String, value: Value): ExtendedContext =
        copy(
            contextValue = valueUpdater.update(
                contextValue,
                ExpressionPaths.qualifyReference(path, workflowId),
                value
            )!! as JSONObjectValue
        )

    fun asJSONObject(): JSONObjectValue = contextValue

    // Starts a nested context for the given workflow, recording it in the invocation path
    fun withStepOutputs(stepId: String, outputs: Map<String, Value>, stepPath: String): ExtendedContext {
        // The nested base keeps basePath but holds only this step's outputs, so outer values are
        // not visible inside.
        val nextBase = ArazzoStep(basePath, mapOf(stepId to outputs))
        val nextInvocationPath = invocationPath + stepPath
        return copy(
            workflowId = stepId,
            contextValue = nextBase.toContextValue(),
            invocationPath = nextInvocationPath
        )
    }

    fun withContextValue(value: JSONObjectValue): ExtendedContext = copy(contextValue = value)

    /**
     * Returns null unless root workflow, call path, step id and action name all match; a null
     * action matches only a null actionId.
     */
    fun findResult(step: Step2, action: Action? = null): InputAssert? {
        val result = base.resultFor(rootWorkflowId) ?: return null
        if (result.callSteps != invocationPath) return null
        if (result.stepId != step.stepId) return null
        if (action?.name != result.actionId) return null
        return result
    }

    companion object {
        private val valueLookup = ValueLookup()
        private val valueUpdater = ValueUpdater()
    }
}

/*
 * A single-method functional interface, so a function reference can serve as the invoker.
 */
package io.ralraro.arazzo.internal.execution2

import io.ralraro.arazzo.internal.execution.ArazzoStep
import io.ralraro.arazzo.internal.workflow.WorkflowReference
import io.ralraro.core.value.Value

/**
 * Invokes a sub-workflow.
 */
internal fun interface WorkflowInvoker {
    /**
     * Gets the callee's input values and the settings it should run with.
     */
    operator fun invoke(
        reference: WorkflowReference,
        inputs: Map<String, Value>,
        context: ArazzoStep
    ): WorkflowOutcome
}

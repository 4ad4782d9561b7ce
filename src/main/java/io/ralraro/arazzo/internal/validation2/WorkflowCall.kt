/*
 * Decides which evaluation context resolves a pattern reference during a workflow call. A plain
 * caller resolves everything in its own context, while an external call splits references between
 * the calling and the called workflow's contexts.
 */
package io.ralraro.arazzo.internal.validation2

import io.ralraro.core.pattern.Pattern

internal sealed interface WorkflowCall {
    fun resolvePattern(reference: String): Pattern

    data class Caller(
        val context: EvaluationContext,
    ) : WorkflowCall {
        override fun resolvePattern(reference: String): Pattern =
            context.resolvePattern(reference)
    }

    data class ExternalCall(
        val caller: EvaluationContext,
        val calledWorkflow: EvaluationContext,
    ) : WorkflowCall {
        // References to outputs are resolved against the called workflow, everything else against the caller
        override fun resolvePattern(reference: String): Pattern =
            if (reference.startsWith("outputs.")) {
                // For example, "outputs.total" goes to the called workflow, while "inputs.total",
                // or a bare "outputs" with no dot, goes to the caller.
                calledWorkflow.resolvePattern(reference)
            } else {
                caller.resolvePattern(reference)
            }
    }
}

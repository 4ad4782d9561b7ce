/*
 * Turns a reference into a lookup key: a workflow scope qualifies it with that workflow's id,
 * while the global scope only strips its dollar prefix.
 */
package io.ralraro.arazzo.internal.validation2

import io.ralraro.arazzo.internal.expression.ExpressionPaths

sealed interface Scope {
    fun resolve(reference: String): String

    /**
     * resolve uses only workflowId; outputUsageIndex travels with the scope.
     */
    data class Workflow(val workflowId: String, val outputUsageIndex: StepDependencies) : Scope {
        override fun resolve(reference: String): String {
            return ExpressionPaths.qualifyReference(reference, workflowId)
        }
    }

    data object Global : Scope {
        override fun resolve(reference: String): String {
            return ExpressionPaths.stripDollarPrefix(reference)
        }
    }
}

/*
 * Holds a criterion outcome: Success carries a value plus any non-fatal diagnostics, and Failure
 * carries only diagnostics.
 */
package io.ralraro.arazzo.internal.criterion

sealed interface CriterionResult<out T> {
    data class Success<out T>(
        val value: T,
        val diagnostics: List<CriterionExpressionDiagnostic> = emptyList()
    ) : CriterionResult<T>

    /**
     * Being typed as CriterionResult<Nothing>, Failure can be returned wherever any
     * CriterionResult<T> is expected.
     */
    data class Failure(
        val diagnostics: List<CriterionExpressionDiagnostic>
    ) : CriterionResult<Nothing>
}

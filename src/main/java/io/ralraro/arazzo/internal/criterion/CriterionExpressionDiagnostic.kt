/*
 * Describes one problem in a criterion expression: a message, the text range it covers and an
 * optional hint.
 */
package io.ralraro.arazzo.internal.criterion

data class CriterionExpressionDiagnostic(
    val message: String,
    val range: TextRange,
    val expression: String,
    val hint: String? = null
)

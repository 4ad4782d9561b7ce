/*
 * Pairs a diagnostic message with the text range it refers to.
 */
package io.ralraro.enterprise.internal.template

data class TemplateDiagnostic(val message: String, val range: TextRange)

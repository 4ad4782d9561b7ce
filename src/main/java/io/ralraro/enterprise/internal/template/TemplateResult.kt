/*
 * Holds either a value or diagnostics; Failure's Nothing type fits any TemplateResult<T>.
 */
package io.ralraro.enterprise.internal.template

sealed interface TemplateResult<out T> {
    data class Success<T>(val value: T) : TemplateResult<T>
    data class Failure(val diagnostics: List<TemplateDiagnostic>) : TemplateResult<Nothing>
}

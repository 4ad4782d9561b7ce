/*
 * Pairs a validation result with the evaluation context it produced, which may be null.
 */
package io.ralraro.arazzo.internal.validation2

import io.ralraro.core.Result

internal data class NestedWorkflowValidation(
    val validatedContext: EvaluationContext?,
    val validationResult: Result,
)

/*
 * Pairs the inputs bound for a step with the result of checking them.
 */
package io.ralraro.arazzo.internal.validation2

import io.ralraro.core.Result
import io.ralraro.core.value.Value

data class WorkflowStepInputValidation(val boundInputs: Map<String, Value>, val validationResult: Result)

/*
 * Holds a validation Result, and on success also the workflow inputs handler; a Failure carries
 * only the Result.
 */
package io.ralraro.arazzo.internal.validation2

import io.ralraro.arazzo.internal.execution.WorkflowInputs
import io.ralraro.core.Result

sealed interface ValidationOutcome {
    val validationResult: Result

    data class Success(val inputsHandler: WorkflowInputs, override val validationResult: Result): ValidationOutcome

    data class Failure(override val validationResult: Result): ValidationOutcome
}

/*
 * Represents a step's pass or fail result; a failure builds its report text again on each read.
 */
package io.ralraro.arazzo.internal.execution2

import io.ralraro.core.Result

sealed interface StepResult {
    data object Succeeded : StepResult
    data class StepFailed(val result: Result.Failure) : StepResult {
        val failureReport: String
            get() = result.reportString()
    }
}

/* Stand-in for the outside library package application.validate (validators): written from this project's callers,
 * called members only. A protocol's validator loads a specification into its model T and judges its examples. */
package application.validate

import io.ralraro.core.RalraroConfig
import io.ralraro.core.Result
import java.io.File

interface Validator<T> {
    val name: String

    fun validateSpecification(specification: File, ralraroConfig: RalraroConfig): SpecValidationResult<T>

    fun validateExample(feature: T, file: File, ralraroConfig: RalraroConfig): ExampleValidationResult

    /** Checks that need all example files of a specification at once. */
    fun validateExamples(feature: T, files: List<File>, ralraroConfig: RalraroConfig): Result

    fun validateInlineExamples(specification: File, feature: T, ralraroConfig: RalraroConfig): Map<String, ExampleValidationResult>
}

sealed interface SpecValidationResult<out T> {
    data class ValidationResult<T>(val feature: T, val result: Result) : SpecValidationResult<T>

    data class FailedToLoad(val failure: Result.Failure) : SpecValidationResult<Nothing>
}

sealed interface ExampleValidationResult {
    val result: Result

    data class ValidationResult(val file: File?, override val result: Result) : ExampleValidationResult
}

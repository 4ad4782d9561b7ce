/*
 * Validates a single Arazzo specification by loading its settings, building an ArazzoConverter
 * from the file, and checking it with ArazzoSpecValidator. Loading and validation run inside one
 * Result chain, so an exception at any step becomes a FailedToLoad result instead of escaping. A
 * successful run returns the converter's built specification together with the validation outcome.
 * Examples are not checked: every example file and every batch passes, and no inline examples are
 * reported.
 */
package io.ralraro.arazzo.internal.validation

import application.validate.ExampleValidationResult
import application.validate.SpecValidationResult
import application.validate.Validator
import io.ralraro.arazzo.internal.config.RunMode
import io.ralraro.arazzo.internal.config.SettingsLoader
import io.ralraro.arazzo.internal.validation2.ArazzoSpecValidator
import io.ralraro.arazzo.internal.workflow.ArazzoConverter
import io.ralraro.arazzo.internal.workflow.WorkflowResolver
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.toFailure
import java.io.File

internal class ArazzoValidator(): Validator<WorkflowResolver> {
    override val name: String = "Arazzo"

    override fun validateSpecification(specification: File, ralraroConfig: RalraroConfig): SpecValidationResult<WorkflowResolver> {
        return runCatching {
            // The loader is created with RunMode.UNKNOWN, produces the settings, and is then
            // passed on to the converter as well.
            val settingsLoader = SettingsLoader.forMode(ralraroConfig, specification, RunMode.UNKNOWN)
            val settings = settingsLoader.load(specification)
            ArazzoConverter.loadFromFile(specification, settings, settingsLoader)
        }.mapCatching { converter: ArazzoConverter ->
            val result = ArazzoSpecValidator(converter).validate()
            SpecValidationResult.ValidationResult(converter.buildSpecification(), result)
        }.getOrElse { failure: Throwable ->
            SpecValidationResult.FailedToLoad(failure.toFailure())
        }
    }

    override fun validateExample(
        feature: WorkflowResolver,
        file: File,
        ralraroConfig: RalraroConfig
    ): ExampleValidationResult {
        return ExampleValidationResult.ValidationResult(file, Result.Success())
    }

    override fun validateExamples(
        feature: WorkflowResolver,
        files: List<File>,
        ralraroConfig: RalraroConfig
    ): Result {
        return Result.Success()
    }

    override fun validateInlineExamples(
        specification: File,
        feature: WorkflowResolver,
        ralraroConfig: RalraroConfig
    ): Map<String, ExampleValidationResult> {
        return emptyMap()
    }
}

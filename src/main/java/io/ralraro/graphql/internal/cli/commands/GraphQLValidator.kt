/*
 * The GraphQL validator of the shared validate command: a specification is valid when its SDL builds a schema, and
 * each example file must pass ExamplesValidator. SDL has no inline examples.
 */
package io.ralraro.graphql.internal.cli.commands

import application.validate.ExampleValidationResult
import application.validate.SpecValidationResult
import application.validate.Validator
import io.ralraro.core.Feature
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Result
import io.ralraro.core.pattern.toFailure
import io.ralraro.graphql.internal.examples.ExamplesValidator
import io.ralraro.graphql.internal.spec.FeatureLoader
import java.io.File

class GraphQLValidator : Validator<Feature> {
    override val name: String = PROTOCOL_NAME

    override fun validateSpecification(specification: File, ralraroConfig: RalraroConfig): SpecValidationResult<Feature> = try {
        SpecValidationResult.ValidationResult(FeatureLoader.load(specification.path).toFeature(ralraroConfig), Result.Success())
    } catch (e: Exception) {
        SpecValidationResult.FailedToLoad(e.toFailure())
    }

    override fun validateExample(feature: Feature, file: File, ralraroConfig: RalraroConfig): ExampleValidationResult =
        ExampleValidationResult.ValidationResult(file, ExamplesValidator.validateExample(feature, file))

    override fun validateExamples(feature: Feature, files: List<File>, ralraroConfig: RalraroConfig): Result = Result.Success()

    override fun validateInlineExamples(specification: File, feature: Feature, ralraroConfig: RalraroConfig): Map<String, ExampleValidationResult> = emptyMap()
}

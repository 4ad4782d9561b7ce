/*
 * Runs AsyncAPI validation through the shared validate command: a document is valid when it loads
 * and has no problems; its inline message examples must fit their payload schemas, and each
 * externalised example (a .json file in its example folders) must fit an operation.
 */
package io.ralraro.async.internal.backwardcompatibility

import application.validate.ExampleValidationResult
import application.validate.SpecValidationResult
import application.validate.ValidateCommand
import application.validate.ValidateCommandOptions
import application.validate.Validator
import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.example.ExternalisedExample
import io.ralraro.async.internal.spec.AsyncSpecification
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Result
import io.ralraro.core.pattern.toFailure
import io.ralraro.enterprise.internal.ExitCode
import io.ralraro.enterprise.internal.FailureLevel
import io.ralraro.enterprise.internal.SpecValidator
import picocli.CommandLine
import java.io.File

/**
 * Both entry points build a fresh validate command with the AsyncAPI validator and the default
 * compatibility checker. validateSpecification maps the command's exit code to an ExitCode and
 * ignores duplicateExampleDetectionCheck.
 */
class AsyncValidateCommandRunner : SpecValidator, CommandMixin {
    override fun createCommandLine(): CommandLine = CommandLine(createValidateCommand())

    override fun validateSpecification(options: ValidateCommandOptions, duplicateExampleDetectionCheck: FailureLevel): ExitCode =
        CommandLine(createValidateCommand(options)).execute().let(ExitCode::fromCode)

    private fun createValidateCommand(options: ValidateCommandOptions = ValidateCommandOptions()): ValidateCommand =
        ValidateCommand(AsyncValidator(), DefaultSpecCompatibilityChecker(), options = options)
}

class AsyncValidator : Validator<AsyncSpecification> {
    override val name: String = "AsyncAPI"

    /**
     * The document loads in ExecutionMode.NONE, and its problems are joined one per line. When
     * reading the operations throws, the document counts as failing to load; when they read, it is
     * a validation result, successful only with no problems. Any exception thrown here becomes a
     * load failure.
     */
    override fun validateSpecification(specification: File, ralraroConfig: RalraroConfig): SpecValidationResult<AsyncSpecification> = try {
        val loaded = AsyncSpecification.create(SpecExecutionInfo.from(specification), ExecutionMode.NONE, ralraroConfig)
        val problems = loaded.problems()
        val result = if (problems.isEmpty()) Result.Success() else Result.Failure(problems.joinToString(System.lineSeparator()))
        // problems() names what keeps the operations from being read; such a document fails to load with all its problems.
        if (runCatching { loaded.operations() }.isSuccess) SpecValidationResult.ValidationResult(loaded, result)
        else SpecValidationResult.FailedToLoad(result as Result.Failure)
    } catch (e: Exception) {
        SpecValidationResult.FailedToLoad(e.toFailure())
    }

    /**
     * Each example file is checked on its own through validateFile; validateExamples adds no check
     * across files and always succeeds.
     */
    override fun validateExample(feature: AsyncSpecification, file: File, ralraroConfig: RalraroConfig): ExampleValidationResult =
        ExampleValidationResult.ValidationResult(file, ExternalisedExample.validateFile(feature, file))

    override fun validateExamples(feature: AsyncSpecification, files: List<File>, ralraroConfig: RalraroConfig): Result = Result.Success()

    /**
     * Keys take the form operation.message[index]; for instance the second example of message
     * "Order" in operation "placeOrder" is "placeOrder.Order[1]". Each example is matched only
     * against its message's payload pattern. Should two keys be equal, toMap keeps the later one.
     */
    override fun validateInlineExamples(specification: File, feature: AsyncSpecification, ralraroConfig: RalraroConfig): Map<String, ExampleValidationResult> =
        feature.operations().flatMap { operation ->
            operation.messages().flatMap { message ->
                message.examples.mapIndexed { index, example ->
                    "${operation.name}.${message.name}[$index]" to
                        ExampleValidationResult.ValidationResult(null, feature.resolver.matchesPattern(message.payloadPattern, example))
                }
            }
        }.toMap()
}

/*
 * Runs GraphQL spec validation through the shared ValidateCommand, pairing a GraphQL validator
 * with the GraphQL file checker that picks which files count as specs and examples.
 */
package io.ralraro.graphql.internal.cli.commands

import application.validate.ValidateCommand
import application.validate.ValidateCommandOptions
import io.ralraro.enterprise.internal.ExitCode
import io.ralraro.enterprise.internal.FailureLevel
import io.ralraro.enterprise.internal.SpecValidationCommand
import picocli.CommandLine

class ValidateSpecCommandRunner : SpecValidationCommand, CommandRunnerDefaults {
    override fun createCommandLine(): CommandLine {
        return CommandLine(createValidateCommand())
    }

    override fun validateSpecification(options: ValidateCommandOptions, duplicateExampleDetectionCheck: FailureLevel): ExitCode {
        // Executing with no arguments means the command runs with only the options passed in, and
        // each call builds a fresh validator and checker.
        return CommandLine(createValidateCommand(options)).execute().let(ExitCode::fromCode)
    }

    private fun createValidateCommand(
        options: ValidateCommandOptions = ValidateCommandOptions(),
    ): ValidateCommand {
        val graphQLValidator = GraphQLValidator()
        val checker = GraphQLSpecCompatibilityChecker()
        return ValidateCommand(graphQLValidator, checker, options = options)
    }
}

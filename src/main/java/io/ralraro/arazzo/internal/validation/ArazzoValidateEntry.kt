/*
 * Hooks Arazzo into the shared validate command by pairing ArazzoValidator with the suffix-based
 * compatibility checker. Both entry points build the same kind of ValidateCommand.
 * createCommandLine uses default options so picocli can parse arguments, while
 * validateSpecification supplies ready-made options, runs with no arguments, and converts the
 * integer result to ExitCode.
 */
package io.ralraro.arazzo.internal.validation

import application.validate.ValidateCommand
import application.validate.ValidateCommandOptions
import io.ralraro.enterprise.internal.ExitCode
import io.ralraro.enterprise.internal.FailureLevel
import io.ralraro.enterprise.internal.ValidateCommandFactory
import picocli.CommandLine

class ArazzoValidateEntry: ArazzoCommandBase, ValidateCommandFactory {
    override fun createCommandLine(): CommandLine {
        val command = createValidateCommand()
        return CommandLine(command)
    }

    override fun validateSpecification(
        options: ValidateCommandOptions,
        duplicateExampleDetectionCheck: FailureLevel
    ): ExitCode {
        val command = createValidateCommand(options)
        return ExitCode.fromCode(CommandLine(command).execute())
    }

    private fun createValidateCommand(options: ValidateCommandOptions = ValidateCommandOptions()) =
        ValidateCommand(ArazzoValidator(), ArazzoSpecCompatibilityChecker(), optionDelegate = options)
}

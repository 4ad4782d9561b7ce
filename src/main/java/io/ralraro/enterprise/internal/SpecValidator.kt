/*
 * A protocol's plug-in for the validate command: it validates the specifications named by the
 * shared options, treating competing examples at the given failure level.
 */
package io.ralraro.enterprise.internal

import application.validate.ValidateCommandOptions

interface SpecValidator : NamedCommand {
    fun validateSpecification(options: ValidateCommandOptions, duplicateExampleDetectionCheck: FailureLevel): ExitCode
}

typealias SpecValidationCommand = SpecValidator
typealias ValidateCommandFactory = SpecValidator
typealias ValidateCommandRunnerFactory = SpecValidator

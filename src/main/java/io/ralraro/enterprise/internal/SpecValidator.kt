/*
 * A protocol's plug-in for the validate command: it validates the specifications named by the
 * shared options, treating competing examples at the given failure level.
 */
package io.ralraro.enterprise.internal

import application.validate.ValidateCommandOptions
import picocli.CommandLine

interface SpecValidator {
    val commandName: String

    fun createCommandLine(): CommandLine

    fun validateSpecification(options: ValidateCommandOptions, duplicateExampleDetectionCheck: FailureLevel): ExitCode
}

typealias SpecValidationCommand = SpecValidator
typealias ValidateCommandFactory = SpecValidator
typealias ValidateCommandRunnerFactory = SpecValidator

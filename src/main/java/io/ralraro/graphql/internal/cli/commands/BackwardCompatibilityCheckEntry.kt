/*
 * Exposes the GraphQL backward compatibility command in two ways: as a picocli CommandLine built
 * with default options for argument parsing, or run directly with options supplied by the caller,
 * with its integer result mapped to an ExitCode.
 */
package io.ralraro.graphql.internal.cli.commands

import application.backwardCompatibility.BackwardCompatibilityCheckOptions
import io.ralraro.enterprise.internal.CompatibilityCheck
import io.ralraro.enterprise.internal.ExitCode
import picocli.CommandLine

class BackwardCompatibilityCheckEntry : CompatibilityCheck, CommandRunnerDefaults {
    override fun createCommandLine(): CommandLine {
        return CommandLine(createCommand())
    }

    override fun runCheck(options: BackwardCompatibilityCheckOptions): ExitCode {
        return createCommand(options).call().let(ExitCode::fromCode)
    }

    private fun createCommand(
        options: BackwardCompatibilityCheckOptions = BackwardCompatibilityCheckOptions()
    ): BackwardCompatibilityCheckCommand {
        return BackwardCompatibilityCheckCommand(options)
    }
}

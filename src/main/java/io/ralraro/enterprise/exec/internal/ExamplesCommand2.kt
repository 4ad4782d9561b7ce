/*
 * Groups the OpenAPI example tools (generate, validate, fix, export, dictionary) under one
 * "examples" command. Picocli dispatches to the chosen subcommand. Running "examples" with no
 * subcommand falls through to call, which prints a hint and exits successfully instead of failing.
 */
package io.ralraro.enterprise.exec.internal

import io.ralraro.core.log.logger
import io.ralraro.license.core.cli.Category
import io.ralraro.openapi.internal.application.examples.DictionaryCommand
import io.ralraro.openapi.internal.application.examples.ExportCommand
import io.ralraro.openapi.internal.application.examples.FixCommand
import io.ralraro.openapi.internal.application.examples.GenerateCommand
import io.ralraro.openapi.internal.application.examples.ValidateExamplesCommand
import java.util.concurrent.Callable
import picocli.CommandLine

@Category("OpenAPI")
@CommandLine.Command(name = "examples", mixinStandardHelpOptions = true, description = ["Export inline examples, validate examples and generate dictionary"],
        subcommands = [GenerateCommand::class, ValidateExamplesCommand::class, FixCommand::class, ExportCommand::class, DictionaryCommand::class])
class ExamplesCommand2 : Callable<Int> {
    /**
     * Returns 0, so a bare invocation is treated as a successful no-op.
     */
    override fun call(): Int {
        logger.log("Please use one of the subcommands. Use --help to view the list of available subcommands.")
        return 0
    }
}

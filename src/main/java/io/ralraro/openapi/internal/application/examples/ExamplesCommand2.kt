/*
 * Groups the example subcommands under one picocli parent command tagged with the OpenAPI
 * category. When run without a subcommand, it only logs a hint pointing to --help. It still
 * returns the OK exit code, so a bare invocation is not reported as a failure.
 */
package io.ralraro.openapi.internal.application.examples

import io.ralraro.core.log.logger
import io.ralraro.license.core.cli.Category
import picocli.CommandLine
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "examples",
    subcommands = [
        ValidateExamplesCommand::class,
        ExportCommand::class,
        ImportCommand::class,
        TransformCommand::class,
        GenerateCommand::class,
        FixCommand::class,
        ConvertCommand::class
    ],
    mixinStandardHelpOptions = true,
    description = ["Generate, validate, import, fix, transform and export examples"]
)
@Category(OpenApiConstants.OPEN_API_TYPE)
class ExamplesCommand2 : Callable<Int> {
    override fun call(): Int {
        logger.log("Please use one of the subcommands. Use --help to view the list of available subcommands.")
        return CommandLine.ExitCode.OK
    }
}

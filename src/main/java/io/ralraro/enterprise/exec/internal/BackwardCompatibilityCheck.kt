/*
 * A picocli command that runs every registered compatibility check in turn with the same options
 * and folds their results into one exit code. Option defaults come from
 * GitReportDefaultValueProvider. Logging is configured from the debug flag before any check runs.
 */
package io.ralraro.enterprise.exec.internal

import application.backwardCompatibility.BackwardCompatibilityCheckOptions
import io.ralraro.async.internal.backwardcompatibility.BackwardCompatibilityCheckCommand
import io.ralraro.core.log.logger
import io.ralraro.enterprise.internal.CompatibilityCheck
import io.ralraro.enterprise.internal.ExitCode
import io.ralraro.graphql.internal.cli.commands.BackwardCompatibilityCheckEntry
import io.ralraro.grpc.internal.application.backwardcompatibility.GrpcCompatibilityCheck
import io.ralraro.openapi.internal.application.OpenApiCompatibilityCheck
import io.ralraro.reporter.commands.GitReportDefaultValueProvider
import picocli.CommandLine
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "backward-compatibility-check",
    mixinStandardHelpOptions = true,
    description = ["Checks backward compatibility of specifications"],
    defaultValueProvider = GitReportDefaultValueProvider::class
)
class BackwardCompatibilityCheck : Callable<Int> {
    @CommandLine.Mixin
    var options: BackwardCompatibilityCheckOptions = BackwardCompatibilityCheckOptions()

    override fun call(): Int {
        // Done first so that all check output follows the debug setting.
        LoggingConfigurer.configure(options.debugLog)

        // Each check runs even after an earlier one failed; a check that throws counts as a failure
        return checks.value.fold(ExitCode.SUCCESS) { accumulated, check ->
            logger.boundary()
            logger.log("Running ${check.commandName} backward compatibility check")
            logger.boundary()
            // combine merges the running result with this check's result; because runCatching
            // wraps both calls, any throw yields FAILURE for the total.
            runCatching { accumulated.combine(check.runCheck(options)) }.getOrElse { error ->
                logger.log(error, "Unexpected error while running ${check.commandName} backward compatibility check")
                ExitCode.FAILURE
            }
        }.code
    }

    companion object {
        /**
         * Lazy, so the checks are built only on the first call and are then shared by later calls;
         * list order is the order in which checks run and log.
         */
        private val checks: Lazy<List<CompatibilityCheck>> = lazy {
            listOf(
                OpenApiCompatibilityCheck(),
                BackwardCompatibilityCheckEntry(),
                GrpcCompatibilityCheck(),
                BackwardCompatibilityCheckCommand()
            )
        }
    }
}

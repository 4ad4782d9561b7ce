/*
 * Runs every registered spec validator in turn under one "validate" command and reduces their
 * results to a single exit code. call first configures logging from the shared options. It then
 * folds over the validator list starting from ExitCode.SUCCESS, combining each validator's status
 * into the running total. Every validator runs even after an earlier one fails, and each receives
 * the same options and competing-example level.
 */
package io.ralraro.enterprise.exec.internal

import application.validate.ValidateCommandOptions
import io.ralraro.arazzo.internal.validation.ArazzoValidateEntry
import io.ralraro.async.internal.backwardcompatibility.AsyncValidateCommandRunner
import io.ralraro.core.log.logger
import io.ralraro.enterprise.internal.ExitCode
import io.ralraro.enterprise.internal.FailureLevel
import io.ralraro.enterprise.internal.SpecValidator
import io.ralraro.graphql.internal.cli.commands.ValidateSpecCommandRunner
import io.ralraro.grpc.internal.application.validate.GrpcValidateCommandRunner
import io.ralraro.openapi.internal.application.ValidateCommandRunner
import picocli.CommandLine
import java.util.concurrent.Callable

@CommandLine.Command(name = "validate", mixinStandardHelpOptions = true, description = ["Validate specification and examples"])
class ValidateCommand2 : Callable<Int> {
    @CommandLine.Mixin
    var options = ValidateCommandOptions()

    @CommandLine.Option(
        names = ["--competing-example-detection"],
        description = ["Whether to exit with error or show warning on detecting competing examples. Options: STRICT, LENIENT (OpenAPI Only)"],
        converter = [CompetingDetectionConverter::class],
        defaultValue = "STRICT"
    )
    /**
     * When the flag is absent, picocli applies the default "STRICT" through
     * CompetingDetectionConverter, so the initializer and the default agree.
     */
    val competingExampleDetection: FailureLevel = FailureLevel.STRICT

    override fun call(): Int {
        // Logging is set up before any validator runs so that their output follows the debug flag.
        LoggingConfigurer.configure(options.debug)

        val status = loadValidators().fold(ExitCode.SUCCESS) { combinedStatus, validator ->
            runValidator(validator, competingExampleDetection, combinedStatus)
        }

        return status.code
    }

    private fun runValidator(validator: SpecValidator, competingExampleDetection: FailureLevel, combinedStatus: ExitCode): ExitCode {
        println("\n\n${"-".repeat(100)}")
        println("Running ${validator.commandName} validations")
        println("-".repeat(100))
        // An exception from one validator is logged and yields ExitCode.FAILURE, which replaces
        // the running status instead of being combined with it. The fold then continues with the
        // next validator.
        return runCatching {
            val commandStatus = validator.validateSpecification(options, competingExampleDetection)
            combinedStatus.combine(commandStatus)
        }.getOrElse { e ->
            logger.log(e, "Unexpected error while running ${validator.commandName} validation")
            ExitCode.FAILURE
        }
    }

    class CompetingDetectionConverter : CommandLine.ITypeConverter<FailureLevel> {
        override fun convert(value: String): FailureLevel = parseDetection(value)

        fun parseDetection(value: String): FailureLevel {
            // Names are matched ignoring case, so "lenient" gives LENIENT; any other text throws
            // with the allowed values listed.
            return FailureLevel.entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
                ?: throw IllegalArgumentException("Invalid value: $value. Expected one of: ${FailureLevel.entries.joinToString(", ")}")
        }
    }

    companion object {
        /**
         * The list is built once on first use and held by the companion, so repeated calls reuse
         * the same instances in this fixed order.
         */
        private val validators = lazy {
            buildList<SpecValidator> {
                add(ValidateCommandRunner())
                add(AsyncValidateCommandRunner())
                add(ValidateSpecCommandRunner())
                add(GrpcValidateCommandRunner())
                add(ArazzoValidateEntry())
            }
        }

        private fun loadValidators(): List<SpecValidator> = validators.value
    }
}

/*
 * Runs OpenAPI validation through the shared validate command. While each validation runs, a
 * competing-examples hook is registered with the after-loading-static-examples lifecycle, and its
 * strictness comes from the duplicate-example failure level. The hook is removed afterwards, even
 * when validation throws.
 */
package io.ralraro.openapi.internal.application

import application.validate.ValidateCommand
import application.validate.ValidateCommandOptions
import io.ralraro.core.lifecycle.LifecycleHooks
import io.ralraro.enterprise.internal.ExitCode
import io.ralraro.enterprise.internal.FailureLevel
import io.ralraro.enterprise.internal.ValidateCommandRunnerFactory
import io.ralraro.openapi.internal.validation.examples.hooks.CompetingExamplesHook
import picocli.CommandLine

/** Composition root for OpenAPI contract validation. */
internal class ValidateCommandRunner : ValidateCommandRunnerFactory, CommandSupport {

    /**
     * The command built here uses default options, unlike the one that `validateSpecification` builds from its
     * caller's options.
     */
    override fun createCommandLine(): CommandLine =
        CommandLine(createValidateCommand())

    /** Runs validation with the given options while the static-example hook is registered. */
    override fun validateSpecification(
        options: ValidateCommandOptions,
        duplicateExampleDetectionCheck: FailureLevel,
    ): ExitCode =
        runWithStaticExampleHook(duplicateExampleDetectionCheck) {
            // No arguments are passed because the options are already held in the command object.
            ExitCode.fromCode(
                CommandLine(createValidateCommand(options)).execute()
            )
        }

    /** Builds the shared validation command for the OpenAPI application. */
    private fun createValidateCommand(
        options: ValidateCommandOptions = ValidateCommandOptions(),
    ): ValidateCommand =
        ValidateCommand(
            options = options,
        )

    /** Registers the static-example lifecycle hook for the duration of one operation. */
    private fun <T> runWithStaticExampleHook(
        duplicateCheck: FailureLevel,
        block: () -> T,
    ): T {
        // A strict failure level makes the hook treat duplicate examples strictly.
        val hook = CompetingExamplesHook(strictDuplicateCheck = duplicateCheck.isStrict)
        LifecycleHooks.afterLoadingStaticExamples.register(hook)
        // The finally block keeps the hook from staying registered into later validations if the
        // block throws.
        return try {
            block()
        } finally {
            LifecycleHooks.afterLoadingStaticExamples.remove(hook)
        }
    }
}

/*
 * Runs the shared examples validation as a picocli "validate" subcommand while a
 * competing-examples hook is active. The hook's blocking flag comes from the
 * --competing-example-detection option. call registers the hook before delegating to the Validate
 * mixin and removes it afterwards, so the hook affects only this run.
 */
package io.ralraro.openapi.internal.application.examples

import application.ExamplesCommand
import io.ralraro.core.lifecycle.LifecycleHooks
import io.ralraro.openapi.internal.validation.examples.hooks.CompetingExamplesHook
import java.util.concurrent.Callable
import kotlin.jvm.JvmField
import picocli.CommandLine

@CommandLine.Command(
    name = "validate",
    mixinStandardHelpOptions = true,
    description = ["Validate the examples against the specification, identify competing examples"],
)
class ValidateExamplesCommand(
    @field:CommandLine.Mixin @JvmField var validate: ExamplesCommand.Validate = ExamplesCommand.Validate(),
) : Callable<Int> {
    @CommandLine.Option(
        names = ["--competing-example-detection"],
        description = ["Whether to exit with error or show warning on detecting competing examples. Options: STRICT, LENIENT"],
        converter = [DetectionModeConverter::class],
        defaultValue = "STRICT",
    )
    val detectionMode: DetectionMode = DetectionMode.STRICT

    class DetectionModeConverter : CommandLine.ITypeConverter<DetectionMode> {
        fun parse(value: String): DetectionMode {
            // Matching ignores case, so "lenient" yields LENIENT. An unknown value throws
            // IllegalArgumentException listing STRICT and LENIENT.
            return DetectionMode.entries.find { it.name.equals(value, ignoreCase = true) }
                ?: throw IllegalArgumentException("Invalid value: $value. Expected one of: ${DetectionMode.entries.joinToString(", ")}")
        }

        override fun convert(value: String): DetectionMode {
            return parse(value)
        }
    }

    override fun call(): Int {
        val hookRegistration = CompetingExamplesHook(detectionMode.isBlocking)
        LifecycleHooks.afterLoadingStaticExamples.register(hookRegistration)
        try {
            return validate.call()
        } finally {
            // Removal sits in finally so the hook is gone even when validation throws, and later
            // loads of static examples are not affected.
            LifecycleHooks.afterLoadingStaticExamples.remove(hookRegistration)
        }
    }

    /**
     * STRICT gives a blocking hook labelled ERROR, and LENIENT a non-blocking one labelled
     * WARNING.
     */
    enum class DetectionMode {
        STRICT {
            override val isBlocking: Boolean = true
            override val severityLabel: String = "ERROR"
        },
        LENIENT {
            override val isBlocking: Boolean = false
            override val severityLabel: String = "WARNING"
        };

        abstract val isBlocking: Boolean
        abstract val severityLabel: String
    }
}

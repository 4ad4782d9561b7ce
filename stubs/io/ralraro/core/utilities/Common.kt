/* Stand-in for the outside library io.ralraro.core.utilities (process exit, flags, messages, YAML): written from this
 * project's callers, called members only. */
package io.ralraro.core.utilities

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.core.log.logger
import kotlin.system.exitProcess

object SystemExit {
    fun exitWith(code: Int): Nothing = exitProcess(code)
}

/** Logs what a thread failed with. */
class UncaughtExceptionHandler : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, error: Throwable) {
        logger.log(error, "Unexpected error in thread ${thread.name}")
    }
}

/** Settings read from a system property, else from the environment variable of the same name. */
object Flags {
    fun getStringValue(name: String): String? = System.getProperty(name) ?: System.getenv(name)

    fun getBooleanValue(name: String, default: Boolean): Boolean = getStringValue(name)?.toBoolean() ?: default
}

/**
 * The messages down the cause chain, one a line; a message that only repeats its cause's own description is left out.
 * An exception with no message anywhere is named by its class.
 */
fun exceptionCauseMessage(t: Throwable): String {
    val messages = generateSequence(t) { it.cause.takeIf { cause -> cause !== it } }
        .mapNotNull { e -> e.message?.takeIf { it.isNotBlank() && it != e.cause?.toString() } }
        .distinct()
        .toList()
    return messages.ifEmpty { listOf(t.javaClass.name) }.joinToString(System.lineSeparator())
}

fun exitWithMessage(message: String): Nothing {
    logger.log(message)
    SystemExit.exitWith(1)
}

fun capitalizeFirstChar(s: String): String = s.replaceFirstChar { it.uppercaseChar() }

val yamlMapper: ObjectMapper = ObjectMapper(YAMLFactory()).registerKotlinModule()

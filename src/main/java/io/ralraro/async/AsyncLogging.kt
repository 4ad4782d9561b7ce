/*
 * The mode an async run is in (mock, test or none) and the console helpers that tag each line with
 * it; asString writes data as JSON.
 */
package io.ralraro.async

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.log.StringLog
import io.ralraro.core.log.logger
import io.ralraro.enterprise.log.EnterpriseConsoleLogKind

enum class ExecutionMode {
    MOCK,
    TEST,
    NONE;

    fun tag(): String = if (this == NONE) "" else "[ASYNC-$name]"
}

fun consoleLog(message: String) = logger.log(message)

fun consoleLogWithTag(message: String, mode: ExecutionMode? = null, emissionPolicy: EnterpriseConsoleLogKind? = null) {
    val text = withTag(message, mode)
    if (emissionPolicy == null) logger.log(text) else logger.log(StringLog(text), emissionPolicy)
}

fun debugLogWithTag(message: String, mode: ExecutionMode? = null) = logger.debug(withTag(message, mode))

private fun withTag(message: String, mode: ExecutionMode?): String =
    mode?.tag()?.takeIf { it.isNotEmpty() }?.let { "$it $message" } ?: message

// Removes the mode's tag wherever it stands in the text.
fun String.withoutTag(mode: ExecutionMode): String =
    if (mode.tag().isEmpty()) this else replace("${mode.tag()} ", "").replace(mode.tag(), "")

private val jsonWriter = ObjectMapper()

fun asString(value: Any?): String = jsonWriter.writerWithDefaultPrettyPrinter().writeValueAsString(value)

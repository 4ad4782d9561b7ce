/*
 * Shared async constants: the line separator, settings read from system properties or the
 * environment, and the messaging protocols with the licensed protocol each counts as.
 */
package io.ralraro.async.constants

import io.ralraro.license.core.RalraroProtocol

val newLine: String = System.lineSeparator()

// A system property wins over an environment variable of the same name.
fun read(name: String): String =
    System.getProperty(name) ?: System.getenv(name) ?: throw IllegalStateException("$name is not set")

enum class AsyncProtocol(val value: String, val licensed: RalraroProtocol) {
    KAFKA_PROTOCOL("kafka", RalraroProtocol.KAFKA);

    companion object {
        fun from(value: String): AsyncProtocol = entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
            ?: throw IllegalArgumentException("Unsupported async protocol '$value'; supported: ${entries.joinToString { it.value }}")
    }
}

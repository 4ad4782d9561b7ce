/*
 * Validates dependency names and derives fallback names from specification file names, so every
 * name returned starts with a letter followed by letters, digits, '_' or '-'.
 */
package io.ralraro.enterprise.exec.internal.config

import java.io.File

private const val RESERVED_PORT = 9999

internal const val DEPENDENCY_SERVER_TYPE_DESCRIPTION =
    "OpenAPI: stateful or stateless (default: stateless). Kafka AsyncAPI: in-memory or external (default: in-memory); required for serverless AsyncAPI."

/**
 * Returns the trimmed text after checking it, so " orders " yields "orders"; anything else throws
 * IllegalArgumentException.
 */
fun requireDependencyName(value: String): String {
    val name = value.trim()
    require(Regex("[A-Za-z][A-Za-z0-9_-]*").matches(name)) {
        "$value is not a valid dependency name. Use letters, digits, '_' or '-', starting with a letter."
    }
    return name
}

/**
 * Runs of other characters become '-', so "order api.yaml" at index 0 gives "order-api-1"; a stem
 * not starting with a letter, like "1spec.yaml", gives "dependency-1".
 */
internal fun derivedDependencyName(file: File, index: Int): String = requireDependencyName(
    "${file.name.substringBeforeLast('.').replace(Regex("[^A-Za-z0-9_-]+"), "-").trim('-')
        .takeIf { it.firstOrNull()?.isLetter() == true } ?: "dependency"}-${index + 1}"
)

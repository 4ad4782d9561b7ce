/*
 * Aliases point field names at faker entries: the alias file (RALRARO_FAKER_ALIASES, JSON or YAML)
 * is an object whose keys are field names and whose values are one entry name or a list of them,
 * as {"surname": "lastName", "town": ["city", "cityName"]}. A field name resolves to itself first,
 * then to its aliases.
 */
package io.ralraro.openapi.internal.faker

import io.ralraro.core.log.logger
import io.ralraro.core.utilities.yamlMapper
import java.io.File

class AliasLoader private constructor(private val aliases: Map<String, List<String>>) {
    fun aliases(): Map<String, List<String>> = aliases

    companion object {
        // A missing or unreadable file gives no aliases, with a warning for an unreadable one.
        fun load(file: File?): AliasLoader {
            if (file == null || !file.isFile) return AliasLoader(emptyMap())
            val root = runCatching { yamlMapper.readTree(file) }.onFailure { logger.log("WARNING: Could not read faker aliases from ${file.path}: ${it.message}") }
                .getOrNull() ?: return AliasLoader(emptyMap())
            val aliases = root.fields().asSequence().associate { (name, value) ->
                keyword(name) to (if (value.isArray) value.map { it.asText() } else listOf(value.asText())).map(::keyword)
            }
            return AliasLoader(aliases)
        }
    }
}

class AliasResolver(private val aliases: Map<String, List<String>>) {
    fun resolve(name: String): List<String> = (listOf(keyword(name)) + aliases[keyword(name)].orEmpty()).distinct()
}

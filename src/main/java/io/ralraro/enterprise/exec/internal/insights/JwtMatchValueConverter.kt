/*
 * Parses a command-line JWT match value with Jackson, so input such as 42, true or ["a","b"]
 * becomes a typed JSON node. Any parse exception is replaced by a single IllegalArgumentException.
 */
package io.ralraro.enterprise.exec.internal.insights

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import picocli.CommandLine

class JwtMatchValueConverter : CommandLine.ITypeConverter<JsonNode> {
    private val objectMapper = ObjectMapper()

    override fun convert(value: String): JsonNode = parseJson(value)

    fun parseJson(value: String): JsonNode {
        return runCatching { objectMapper.readTree(value) }.getOrNull()
            ?: throw IllegalArgumentException("JWT match value must be valid JSON.")
    }
}

/*
 * Reads a spec's text (YAML or JSON) into a raw node tree, so rules can look at the document as
 * written; null when the text is not well-formed.
 */
package io.ralraro.linter.internal.spec.locator

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory

object SourceLocator {
    private val mapper = ObjectMapper(YAMLFactory())

    fun forContent(text: String): JsonNode? = runCatching { mapper.readTree(text) }.getOrNull()
}

/*
 * Walks a document's raw node tree: finds the node at a JSON pointer and follows local $ref chains,
 * keeping the location where the node finally sits.
 */
package io.ralraro.linter.internal.openapi.navigation

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.entry.OpenApiDocument
import io.ralraro.linter.internal.model.SourceLocation

class NodeNavigator(private val document: OpenApiDocument) {
    fun at(pointer: String): JsonNode? =
        runCatching { document.rawNode?.at(pointer.removePrefix("#")) }.getOrNull()?.takeUnless { it.isMissingNode }

    // Stops at an outside or broken reference, and after a few hops so that a $ref cycle ends.
    fun resolve(node: JsonNode, location: SourceLocation): Pair<JsonNode, SourceLocation> {
        var current = node to location
        repeat(8) {
            val ref = current.first.path("\$ref").asText("")
            val target = if (ref.startsWith("#")) at(ref) else null
            current = (target ?: return current) to SourceLocation(location.path, ref)
        }
        return current
    }
}

/*
 * Bundles a parsed OpenAPI model with its version, source, parser messages and optional raw text
 * and JSON tree.
 */
package io.ralraro.linter.internal.entry

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.version.OpenApiVersion
import io.ralraro.linter.internal.openapi.navigation.NodeNavigator
import io.swagger.v3.oas.models.OpenAPI

data class OpenApiDocument(
    val openApi: OpenAPI,
    val version: OpenApiVersion,
    val source: String,
    val parseMessages: List<String>,
    val rawText: String? = null,
    val rawNode: JsonNode?,
) {
    /**
     * Declared in the body, so equals, hashCode, toString and copy ignore it, and each copy builds
     * its own navigator.
     */
    val navigator: NodeNavigator = NodeNavigator(this)
}

/*
 * Describes one node of an indexed OpenAPI tree: its ordinal, location, JSON content and kind,
 * plus optional key, reference and parent links.
 */
package io.ralraro.linter.internal.entry

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.openapi.node.NodeKind
import io.ralraro.linter.internal.model.SourceLocation

/**
 * Parent is held only as an ordinal, and refSite, referencedFrom and parentOrdinal may be null.
 */
data class IndexedOpenApiNode(
    val ordinal: Int,
    val location: SourceLocation,
    val node: JsonNode,
    val kind: NodeKind,
    val key: String?,
    val origin: SourceLocation,
    val refSite: SourceLocation?,
    val referencedFrom: SourceLocation?,
    val parentOrdinal: Int?,
)

/*
 * Pairs a Jackson JsonNode with its type string, optional key and parent type, source location and
 * the list of ancestor entries.
 */
package io.ralraro.linter.internal.ref

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.model.SourceLocation

internal data class IndexedNode(
    val type: String,
    val node: JsonNode,
    val key: String?,
    val parentType: String?,
    val location: SourceLocation,
    val ancestors: List<IndexedNode>
)

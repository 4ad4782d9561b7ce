/*
 * Holds indexed OpenAPI nodes as one list and grouped by node kind.
 */
package io.ralraro.linter.internal.entry

import io.ralraro.linter.internal.openapi.node.NodeKind

internal data class OpenApiNodeIndex(
    val nodes: List<IndexedOpenApiNode>,
    val nodesByKind: Map<NodeKind, List<IndexedOpenApiNode>>
)

/*
 * Holds the indexed nodes both as one flat list and grouped by type string.
 */
package io.ralraro.linter.internal.ref

internal data class NodeIndex(
    val nodes: List<IndexedNode>,
    val nodesByType: Map<String, List<IndexedNode>>
)

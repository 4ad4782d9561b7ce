/*
 * Describes a node's shape; left unset, it is an OBJECT with no properties and no item or value
 * type.
 */
package io.ralraro.linter.internal.ref

internal data class NodeSpec(
    val kind: NodeKind = NodeKind.OBJECT,
    val properties: Map<String, NodeType> = emptyMap(),
    val itemType: String? = null,
    val valueType: String? = null
)

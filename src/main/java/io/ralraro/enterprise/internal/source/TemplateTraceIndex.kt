/*
 * Keeps template traces keyed by JSON Pointer. withNode and merge return copies and leave this
 * index unchanged, and on a repeated pointer the newer node replaces the older one.
 */
package io.ralraro.enterprise.internal.source

import com.fasterxml.jackson.core.JsonPointer

data class TemplateTraceIndex<out N>(val nodes: Map<JsonPointer, TemplateNodeTrace<N>> = emptyMap(),) {
    fun nodeAt(pointer: JsonPointer): TemplateNodeTrace<N>? = nodes[pointer]

    fun withNode(node: TemplateNodeTrace<@UnsafeVariance N>): TemplateTraceIndex<N> = copy(nodes = nodes + (node.pointer to node))

    /**
     * Where both indexes hold the same pointer, the entry from other wins.
     */
    fun merge(other: TemplateTraceIndex<@UnsafeVariance N>): TemplateTraceIndex<N> = copy(nodes = nodes + other.nodes)
}

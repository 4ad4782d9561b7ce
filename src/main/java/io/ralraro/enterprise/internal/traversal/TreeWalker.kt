/*
 * Walks a JSON-like tree depth-first through a JsonAdapter, calling visit on every node together
 * with the JSON Pointer that locates it.
 */
package io.ralraro.enterprise.internal.traversal

import com.fasterxml.jackson.core.JsonPointer
import io.ralraro.enterprise.internal.json.JsonAdapter
import io.ralraro.enterprise.internal.json.NodeKind

class TreeWalker<N>(
    private val source: JsonAdapter<N>,
) {
    fun walk(node: N, pointer: JsonPointer = JsonPointer.empty(), visit: (N, JsonPointer) -> Unit) {
        // The parent is visited before its children. For example, {"a":[5]} visits the root at "",
        // then /a, then /a/0.
        visit(node, pointer)

        when (source.kindOf(node)) {
            NodeKind.OBJECT -> {
                source.properties(node).forEach {
                    walk(it.value, pointer.appendProperty(it.key), visit)
                }
            }
            NodeKind.ARRAY -> {
                source.elements(node).forEach {
                    walk(it.value, pointer.appendIndex(it.index), visit)
                }
            }
            else -> { }
        }
    }
}

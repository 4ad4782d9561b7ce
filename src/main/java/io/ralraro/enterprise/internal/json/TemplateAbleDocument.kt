/*
 * Holds a parsed tree with its adapter and file path, and rebuilds the tree by walking it
 * depth-first. Each string node goes to the caller's edit function together with its JSON pointer.
 * Objects and arrays are always rebuilt through the adapter, even when nothing changed. The result
 * is a new document whose adapter and file path are copied unchanged.
 */
package io.ralraro.enterprise.internal.json

import com.fasterxml.jackson.core.JsonPointer

data class TemplateAbleDocument<N>(val root: N, val adapter: JsonAdapter<N>, val filePath: String) {

    // Walks the whole tree and lets the caller keep or replace every string node.
    fun transform(edit: (JsonLikeStringNode<N>) -> Edit<N>): TemplateAbleDocument<N> {
        val newRoot = transformNode(root, JsonPointer.empty(), edit)
        return copy(root = newRoot)
    }

    /**
     * The pointer grows one step per level, for example from the empty root to /items to /items/0
     * for the first element.
     */
    private fun transformNode(node: N, pointer: JsonPointer, edit: (JsonLikeStringNode<N>) -> Edit<N>): N {
        return when (adapter.kindOf(node)) {
            NodeKind.STRING -> {
                // A STRING node whose stringValue is null is returned unchanged, without calling
                // edit.
                val text = adapter.stringValue(node) ?: return node
                val stringNode = JsonLikeStringNode(node, text, pointer)
                when (val result = edit(stringNode)) {
                    Edit.Keep -> node
                    is Edit.Replace -> result.value
                }
            }
            NodeKind.OBJECT -> {
                adapter.properties(node)
                    .map { (childNode, key) ->
                        val childPointer = pointer.appendProperty(key)
                        JsonLikeProperty(transformNode(childNode, childPointer, edit), key)
                    }
                    .toList()
                    .let(adapter::fromProperties)
            }
            NodeKind.ARRAY -> {
                adapter.elements(node)
                    .map { (childNode, index) ->
                        val childPointer = pointer.appendIndex(index)
                        transformNode(childNode, childPointer, edit)
                    }
                    .toList()
                    .let(adapter::fromElements)
            }
            else -> node
        }
    }
}

/*
 * Holds JSON-like data as an immutable tree: branch nodes keyed by path segment, and leaf nodes
 * each wrapping one Value. Trees are built through NodeFactory or put, read with find, and turned
 * back into a Value with toValue. Every put returns a new node, and its fn argument merges an
 * incoming value into an existing leaf at the same path.
 */
package io.ralraro.openapi.internal.node

import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

sealed class ValueNode {
    /**
     * For example, find("a.b") walks child "a" then child "b"; a path that goes on past a leaf
     * gives null.
     */
    fun find(path: String): ValueNode? =
        path.withPath { lookup(it) }

    abstract fun put(path: String, value: Value, fn: (Value, Value) -> Value): ValueNode

    // Splits a dotted path into segments; empty segments become the "*" wildcard.
    protected fun <T> String.withPath(block: (List<String>) -> T): T =
        block(split(".").map { it.ifEmpty { "*" } })
    abstract fun toValue(): Value
    protected abstract fun put(path: List<String>, value: Value, fn: (Value, Value) -> Value): ValueNode
    protected abstract fun lookup(path: List<String>): ValueNode?

    class LeafNode(val value: Value) : ValueNode() {
        override fun toValue(): Value {
            return value
        }

        override fun put(path: String, value: Value, fn: (Value, Value) -> Value): LeafNode {
            return path.withPath { put(it, value, fn) }
        }

        override fun lookup(path: List<String>): ValueNode? {
            return when {
                path.isEmpty() -> this
                else -> null
            }
        }

        // Calls fn with the stored value first and the incoming value second; a non-empty path
        // here means a caller tried to descend through a leaf.
        override fun put(path: List<String>, value: Value, fn: (Value, Value) -> Value): LeafNode {
            when {
                path.isNotEmpty() -> throw IllegalStateException("Cannot insert into LeafData with non-empty path, got $path")
                else -> return LeafNode(fn(this.value, value))
            }
        }
    }

    data class BranchNode(val children: Map<String, ValueNode> = emptyMap()) : ValueNode() {
        override fun toValue(): Value {
            return toJsonObject()
        }

        override fun put(path: String, value: Value, fn: (Value, Value) -> Value): BranchNode {
            return path.withPath { put(it, value, fn) }
        }

        override fun lookup(path: List<String>): ValueNode? {
            return when {
                path.isEmpty() -> this
                else -> children[path.first()]?.lookup(path.drop(1))
            }
        }

        /**
         * Copies only this branch and the branches along the path, so untouched siblings are
         * shared with the old tree.
         */
        override fun put(path: List<String>, value: Value, fn: (Value, Value) -> Value): BranchNode {
            if (path.isEmpty()) throw IllegalArgumentException("Cannot insert into NodeData with empty path")
            val prop = path.first()
            val rest = path.drop(1)
            // On the last segment, an existing leaf merges through fn and an existing branch
            // throws because it rejects an empty path. A missing child is built from the value, so
            // a JSONObjectValue becomes a subtree.
            val childData = when {
                rest.isEmpty() -> children[prop]?.put(rest, value, fn) ?: NodeFactory.fromValue(value, fn)
                else -> (children[prop] ?: BranchNode()).put(rest, value, fn)
            }
            return copy(children = children + (prop to childData))
        }

        fun toJsonObject(): JSONObjectValue {
            // Recurses through toValue, so nested branches become nested JSONObjectValues and
            // leaves keep their Value.
            return JSONObjectValue(children.mapValues { (_, node) -> node.toValue() })
        }

        override fun toString(): String = "NodeData(data=$children)"
    }

    companion object NodeFactory {
        fun fromValue(value: Value, fn: (Value, Value) -> Value): ValueNode {
            return when (value) {
                is JSONObjectValue -> fromMap(value.jsonObject, fn)
                else -> LeafNode(value)
            }
        }

        /**
         * Each key is put as a path, so {"x.y": 1} nests as x, then y, then a leaf holding 1, and
         * an empty key becomes "*".
         */
        fun fromMap(map: Map<String, Value>, fn: (Value, Value) -> Value): BranchNode {
            return map.entries.fold(BranchNode()) { root, (key, value) ->
                root.put(key, value, fn)
            }
        }
    }
}

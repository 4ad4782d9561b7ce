/*
 * One step of a value path: a key or a list index. PathParser reads dotted paths with [n] indexes
 * and JSON pointer tails ("body#/items/0/id"); canonicalize writes any such path back in one form
 * ("body.items[0].id"), so paths written in either style compare equal.
 */
package io.ralraro.arazzo.internal.expression

sealed class PathSegment2 {
    abstract fun render(first: Boolean = false): String

    // keyPath and path, when given, are the whole key path the segment belongs to and the raw path up to it.
    data class KeySegment(val key: String, val keyPath: String? = null, val path: String? = null) : PathSegment2() {
        override fun render(first: Boolean): String = if (first) key else ".$key"
    }

    data class IndexSegment(val index: Int, val keyPath: String? = null, val path: String? = null) : PathSegment2() {
        override fun render(first: Boolean): String = "[$index]"
    }

    object PathParser {
        fun parse(path: String): List<PathSegment2> {
            val hash = path.indexOf('#')
            val dotted = if (hash >= 0) path.substring(0, hash) else path
            val pointer = if (hash >= 0) path.substring(hash + 1) else ""
            return parseDotted(dotted) + parsePointer(pointer)
        }

        /** Gives the runtime expression (with or without its "$") as a canonical path. */
        fun escape(input: String): String = canonicalize(input.trim().removePrefix("$"))

        private fun parseDotted(path: String): List<PathSegment2> {
            val segments = mutableListOf<PathSegment2>()
            val key = StringBuilder()
            fun flush() {
                if (key.isNotEmpty()) segments.add(KeySegment(key.toString()))
                key.clear()
            }
            var i = 0
            while (i < path.length) {
                when (val c = path[i]) {
                    '.' -> flush()
                    '[' -> {
                        flush()
                        val end = path.indexOf(']', i).takeIf { it > 0 } ?: path.length
                        val inner = path.substring(i + 1, end).trim()
                        val unquoted = inner.removeSurrounding("\"").removeSurrounding("'")
                        segments.add(inner.toIntOrNull()?.let { IndexSegment(it) } ?: KeySegment(unquoted))
                        i = end
                    }
                    else -> key.append(c)
                }
                i++
            }
            flush()
            return segments
        }

        private fun parsePointer(pointer: String): List<PathSegment2> =
            pointer.split('/').filter { it.isNotEmpty() }.map { part ->
                val token = part.replace("~1", "/").replace("~0", "~")
                token.toIntOrNull()?.let { IndexSegment(it) } ?: KeySegment(token)
            }
    }

    companion object {
        // A runtime expression ("$response.body#/items/0") as a key path ("response.body.items[0]").
        fun toKeyPath(expression: String): String = canonicalize(expression.trim().removeSurrounding("{", "}").trim().removePrefix("$"))

        fun canonicalize(path: String): String =
            PathParser.parse(path).mapIndexed { i, segment -> segment.render(first = i == 0) }.joinToString("")
    }
}

typealias PathParser = PathSegment2.PathParser
typealias KeySegment = PathSegment2.KeySegment

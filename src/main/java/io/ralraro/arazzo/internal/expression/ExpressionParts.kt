/*
 * Joins a leading path segment and the rest of an expression into one expression text.
 */
package io.ralraro.arazzo.internal.expression

object ExpressionParts {
    fun join(segment: PathSegment2, tail: String): String {
        val head = segment.render(first = true)
        return when {
            tail.isEmpty() -> head
            tail.startsWith("[") || tail.startsWith("#") -> head + tail
            else -> "$head.${tail.removePrefix(".")}"
        }
    }
}

/*
 * Finds where a runtime expression ("$response.body#/user/name") may come out missing: the first
 * part of its path that is an optional key or may be null in the pattern, written in the
 * expression's own style without the "$" ("response.body#/user"). Null when every part is
 * required, or when the path does not lead anywhere in the pattern.
 */
package io.ralraro.arazzo.internal.schema.lookup

import io.ralraro.arazzo.internal.expression.PathSegment2
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop

class OptionalPathFinder {
    fun findOptionalPath(pattern: Pattern, resolver: Resolver, expression: String): String? {
        val path = expression.trim().removePrefix("$")
        val dotted = path.substringBefore('#')
        val segments = PathSegment2.PathParser.parse(path)
        val dottedCount = PathSegment2.PathParser.parse(dotted).size
        var current = pattern
        segments.forEachIndexed { index, segment ->
            val resolved = resolvedHop(current, resolver).let { if (it is AnyPattern) nonNull(it) ?: return null else it }
            val (next, optional) = when {
                resolved is JSONObjectPattern && segment is PathSegment2.KeySegment ->
                    resolved.pattern[segment.key]?.let { it to false } ?: resolved.pattern["${segment.key}?"]?.let { it to true } ?: return null
                resolved is ListPattern && segment is PathSegment2.IndexSegment -> resolved.pattern to true
                else -> return null
            }
            if (optional || isNullable(resolvedHop(next, resolver))) return render(segments.take(index + 1), dottedCount)
            current = next
        }
        return null
    }

    private fun nonNull(pattern: AnyPattern): Pattern? = pattern.pattern.singleOrNull { it != NullPattern }

    private fun isNullable(pattern: Pattern): Boolean = pattern is AnyPattern && pattern.pattern.any { it == NullPattern }

    // The first dottedCount segments as a dotted path, the rest as a JSON pointer after "#".
    private fun render(segments: List<PathSegment2>, dottedCount: Int): String {
        val dotted = segments.take(dottedCount).mapIndexed { i, segment -> segment.render(first = i == 0) }.joinToString("")
        val pointer = segments.drop(dottedCount).map { if (it is PathSegment2.KeySegment) it.key else (it as PathSegment2.IndexSegment).index.toString() }
        return if (pointer.isEmpty()) dotted else dotted + "#/" + pointer.joinToString("/")
    }
}

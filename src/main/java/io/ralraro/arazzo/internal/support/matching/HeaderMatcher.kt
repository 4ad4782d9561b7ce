/*
 * Finds the pattern at a path inside a pattern: "body.items[0].id" (or "body#/items/0/id") walks
 * object keys (optional keys too), list items and dictionary values, following named patterns
 * through the resolver and trying each alternative of a oneOf. A free-form object or an anything
 * pattern gives AnythingPattern for what lies below; a path that leads nowhere throws.
 */
package io.ralraro.arazzo.internal.support.matching

import io.ralraro.arazzo.internal.expression.PathSegment2
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.AdditionalProperties
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.AnythingPattern
import io.ralraro.core.pattern.AnyValuePattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.DictionaryPattern
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop

class HeaderMatcher {
    /**
     * The path string is parsed into segments, in the dotted form or after "#" as a pointer.
     */
    fun resolvePattern(pattern: Pattern, resolver: Resolver, path: String): Pattern =
        resolvePattern(pattern, resolver, PathSegment2.PathParser.parse(path))

    /**
     * Each segment is looked up in the pattern the previous segments reached. On a miss the error
     * names the segment and the path walked before it, or "the top" when the first segment fails.
     */
    fun resolvePattern(pattern: Pattern, resolver: Resolver, segments: List<PathSegment2>): Pattern =
        segments.foldIndexed(pattern) { index, current, segment ->
            step(current, resolver, segment, depth = 0)
                ?: throw ContractException("No ${describe(segment)} at ${render(segments.take(index)).ifEmpty { "the top" }}")
        }

    /**
     * depth grows only when going into alternatives of an AnyPattern. Past 16 levels the step
     * gives null, which ends alternatives that refer back to themselves.
     */
    private fun step(pattern: Pattern, resolver: Resolver, segment: PathSegment2, depth: Int): Pattern? {
        if (depth > 16) return null
        // resolvedHop follows a named pattern through the resolver before the type is checked.
        return when (val resolved = resolvedHop(pattern, resolver)) {
            is AnyPattern -> resolved.pattern.filter { it != NullPattern }.firstNotNullOfOrNull { step(it, resolver, segment, depth + 1) }
            // Any key or index below an anything pattern gives AnythingPattern again, so deeper
            // paths keep resolving.
            AnythingPattern, AnyValuePattern -> AnythingPattern
            is JSONObjectPattern -> (segment as? PathSegment2.KeySegment)?.let { key ->
                resolved.pattern[key.key] ?: resolved.pattern["${key.key}?"] ?: when (val extra = resolved.additionalProperties) {
                    // The exact key is tried first, then the optional form "key?", and last
                    // additionalProperties. An index segment on an object gives null.
                    AdditionalProperties.FreeForm -> AnythingPattern
                    is AdditionalProperties.PatternConstrained -> extra.pattern
                    else -> null
                }
            }
            is DictionaryPattern -> if (segment is PathSegment2.KeySegment) resolved.valuePattern else null
            is ListPattern -> if (segment is PathSegment2.IndexSegment) resolved.pattern else null
            is JSONArrayPattern -> (segment as? PathSegment2.IndexSegment)?.let { resolved.pattern.getOrNull(it.index) }
            else -> null
        }
    }

    private fun describe(segment: PathSegment2): String = when (segment) {
        is PathSegment2.KeySegment -> "key '${segment.key}'"
        is PathSegment2.IndexSegment -> "index ${segment.index}"
    }

    /**
     * Segments are joined in the dotted style, the first one rendered without a leading separator.
     */
    private fun render(segments: List<PathSegment2>): String =
        segments.mapIndexed { i, segment -> segment.render(first = i == 0) }.joinToString("")
}

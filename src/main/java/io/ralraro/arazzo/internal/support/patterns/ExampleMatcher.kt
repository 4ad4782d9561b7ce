/*
 * Places a pattern at a JSON pointer inside another: withPatternAt(parent, "/meta/id", p, resolver)
 * gives the parent (named patterns followed through the resolver) with "meta" holding an object
 * whose "id" is p. Keys on the way that do not exist yet become objects; an optional key keeps
 * its optionality. An empty pointer replaces the whole pattern.
 */
package io.ralraro.arazzo.internal.support.patterns

import io.ralraro.arazzo.internal.expression.PathSegment2
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop

class ExampleMatcher {
    fun withPatternAt(parent: Pattern, pointer: String, pattern: Pattern, resolver: Resolver): Pattern =
        place(parent, PathSegment2.PathParser.parse("#" + pointer.removePrefix("#")), pattern, resolver)

    private fun place(current: Pattern?, segments: List<PathSegment2>, pattern: Pattern, resolver: Resolver): Pattern {
        val segment = segments.firstOrNull() ?: return pattern
        val key = (segment as? PathSegment2.KeySegment)?.key
            ?: throw ContractException("Cannot place a pattern at an array index (${segment.render(true)})")
        val target = current?.let { resolvedHop(it, resolver) }
        val objectPattern = target as? JSONObjectPattern ?: JSONObjectPattern()
        val existingKey = listOf(key, "$key?").firstOrNull { it in objectPattern.pattern } ?: key
        val child = place(objectPattern.pattern[existingKey], segments.drop(1), pattern, resolver)
        return objectPattern.copy(pattern = objectPattern.pattern + (existingKey to child))
    }
}

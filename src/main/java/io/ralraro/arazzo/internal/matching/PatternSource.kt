/*
 * A request that a step's input makes, as a tree of sources (objects keyed by name, scalars at the
 * leaves) that candidate outputs (PatternEntry) can be matched against. matchRequest says whether
 * an entry fills this source (Matched), something inside it (Nested), or nothing (Unmatched);
 * toRow gives the row of values the source yields at a path; toPattern the pattern it asks for.
 */
package io.ralraro.arazzo.internal.matching

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.pattern.withoutPatternDelimiters

interface PatternSource {
    val isOptional: Boolean

    // By default a leaf matches an entry whose pattern is of the same type (and, for a scalar
    // request, whose name fits the request's path).
    fun matches(entry: PatternEntry, resolver: Resolver): Boolean =
        isLeaf() && resolvedHop(leafPattern(), resolver).typeName == resolvedHop(entry.pattern, resolver).typeName &&
            (this !is PrimitiveRequest || OutputNameMatcher(withoutPatternDelimiters(key))(entry) != Int.MIN_VALUE)

    fun matchRequest(entry: PatternEntry, resolver: Resolver): RequestKey

    fun toRow(path: String): ResponseValue

    fun leafPattern(): Pattern

    fun toPattern(resolver: Resolver): Pattern?

    // A sample value of what the source asks for.
    fun resolveExample(resolver: Resolver): Any? = toPattern(resolver)?.generate(resolver)

    fun leafCount(): Int

    fun isLeaf(): Boolean

    companion object {
        // The request tree for a pattern (built in generation.matching).
        fun of(pattern: Pattern, resolver: Resolver): PatternSource =
            io.ralraro.arazzo.internal.generation.matching.PatternSources.of(pattern, resolver)
    }
}

// A value that knows which source it stands for.
interface ResolvableSource {
    fun toSource(resolver: Resolver): PatternSource
}

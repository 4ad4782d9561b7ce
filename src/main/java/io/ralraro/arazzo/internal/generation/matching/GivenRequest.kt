/*
 * A request for a value whose pattern is taken as given rather than taken apart: a composite
 * (allOf, a oneOf of one object shape) read through the object shape it stands for (given), or a
 * pattern with no parts a request can name (a constant, anything, a recursive reference), which
 * is one leaf. Outputs are matched against the object shape when there is one.
 */
package io.ralraro.arazzo.internal.generation.matching

import io.ralraro.arazzo.internal.matching.PatternEntry
import io.ralraro.arazzo.internal.matching.PatternSource
import io.ralraro.arazzo.internal.matching.RequestKey
import io.ralraro.arazzo.internal.matching.ResponseValue
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.PossibleJsonObjectPatternContainer

data class GivenRequest(val key: String, val pattern: Pattern, val given: PatternSource? = null, override val isOptional: Boolean = false) : PatternSource {
    override fun matches(entry: PatternEntry, resolver: Resolver): Boolean =
        given?.matches(entry, resolver) ?: (RequestMatching.fitsName(key, entry) && RequestMatching.sameKind(pattern, entry.pattern, resolver))

    override fun matchRequest(entry: PatternEntry, resolver: Resolver): RequestKey {
        if (given == null) return if (matches(entry, resolver)) RequestKey.Matched.of(this, entry) else RequestKey.Unmatched(this)
        return when (val givenKey = given.matchRequest(entry, resolver)) {
            is RequestKey.Matched -> RequestKey.Matched.of(this, entry)
            is RequestKey.Nested -> RequestKey.Nested(copy(given = givenKey.toSource()), entry)
            else -> RequestKey.Unmatched(this)
        }
    }

    // The given shape resolved at path (by the caller's resolution), this request kept around it.
    fun resolveWith(path: String, resolve: (PatternSource) -> PatternSource): GivenRequest =
        if (given == null) this else copy(given = resolve(given))

    override fun toRow(path: String): ResponseValue =
        given?.toRow(path)?.copy(pattern = pattern, isOptional = isOptional) ?: ResponseValue.create(path, pattern, isOptional, emptyList())

    override fun leafPattern(): Pattern = pattern

    override fun toPattern(resolver: Resolver): Pattern? = if (given == null) pattern else given.toPattern(resolver)

    override fun leafCount(): Int = given?.leafCount() ?: 1

    override fun isLeaf(): Boolean = given?.isLeaf() ?: true
}

// The vendor extensions a pattern carries; patterns that cannot carry any have none.
val Pattern.extensions: Map<String, Any?>
    get() = (this as? PossibleJsonObjectPatternContainer)?.extensions ?: emptyMap()

/*
 * A request for a value of one of several shapes (oneOf, anyOf, an enum). It is one leaf: an output
 * that fills any one alternative fills the whole request, and until then it asks for the choice of
 * whatever its alternatives still ask for.
 */
package io.ralraro.arazzo.internal.generation.matching

import io.ralraro.arazzo.internal.matching.PatternEntry
import io.ralraro.arazzo.internal.matching.PatternSource
import io.ralraro.arazzo.internal.matching.RequestKey
import io.ralraro.arazzo.internal.matching.ResponseValue
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.Pattern

data class AlternativesRequest(val key: String, val alternatives: List<PatternSource>, val pattern: AnyPattern, override val isOptional: Boolean = false) : PatternSource {
    override fun matches(entry: PatternEntry, resolver: Resolver): Boolean =
        RequestMatching.fitsName(key, entry) && (RequestMatching.sameKind(pattern, entry.pattern, resolver) || alternatives.any { it.matches(entry, resolver) })

    override fun matchRequest(entry: PatternEntry, resolver: Resolver): RequestKey {
        val filled = matches(entry, resolver) || alternatives.any { it.matchRequest(entry, resolver) is RequestKey.Matched }
        return if (filled) RequestKey.Matched.of(this, entry) else RequestKey.Unmatched(this)
    }

    fun mapAlternatives(transform: (PatternSource) -> PatternSource): AlternativesRequest = copy(alternatives = alternatives.map(transform))

    override fun toRow(path: String): ResponseValue = ResponseValue.create(path, pattern, isOptional, emptyList())

    override fun leafPattern(): Pattern = pattern

    override fun toPattern(resolver: Resolver): Pattern? {
        val open = alternatives.mapNotNull { it.toPattern(resolver) }
        if (open.isEmpty()) return if (alternatives.isEmpty()) pattern else null
        return pattern.copy(pattern = open)
    }

    override fun leafCount(): Int = 1

    override fun isLeaf(): Boolean = true
}

/*
 * A request for a value that may be null: it asks for what its inner source asks for, and may
 * also be null. Outputs are matched against the inner source.
 */
package io.ralraro.arazzo.internal.generation.matching

import io.ralraro.arazzo.internal.matching.PatternEntry
import io.ralraro.arazzo.internal.matching.PatternSource
import io.ralraro.arazzo.internal.matching.RequestKey
import io.ralraro.arazzo.internal.matching.ResponseValue
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.Pattern

data class NullableRequest(val inner: PatternSource, override val isOptional: Boolean = false) : PatternSource {
    override fun matches(entry: PatternEntry, resolver: Resolver): Boolean = inner.matches(entry, resolver)

    override fun matchRequest(entry: PatternEntry, resolver: Resolver): RequestKey {
        return when (val innerKey = inner.matchRequest(entry, resolver)) {
            is RequestKey.Matched -> RequestKey.Matched.of(this, entry)
            is RequestKey.Nested -> RequestKey.Nested(copy(inner = innerKey.toSource()), entry)
            else -> RequestKey.Unmatched(this)
        }
    }

    override fun toRow(path: String): ResponseValue = inner.toRow(path).copy(isOptional = isOptional || inner.isOptional)

    override fun leafPattern(): Pattern = inner.leafPattern()

    override fun toPattern(resolver: Resolver): Pattern? = inner.toPattern(resolver)?.let { AnyPattern(listOf(it, NullPattern)) }

    override fun leafCount(): Int = inner.leafCount()

    override fun isLeaf(): Boolean = inner.isLeaf()
}

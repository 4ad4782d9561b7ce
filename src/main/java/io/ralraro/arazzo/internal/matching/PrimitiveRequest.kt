/*
 * Represents a single scalar request value as a leaf PatternSource: it counts as one leaf, returns
 * its own pattern, and writes one row at the given path.
 */
package io.ralraro.arazzo.internal.matching

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType
import io.ralraro.enterprise.internal.pattern.PatternWrapper

data class PrimitiveRequest(val key: String, val pattern: ScalarType, override val isOptional: Boolean): PatternSource {
    override fun matchRequest(entry: PatternEntry, resolver: Resolver): RequestKey {
        // Entries whose pattern is not scalar are rejected before the general matches check runs.
        if (entry.pattern !is ScalarType) return RequestKey.Unmatched(this)
        if (matches(entry, resolver).not()) return RequestKey.Unmatched(this)
        return RequestKey.Matched.of(this, entry)
    }

    override fun toPattern(resolver: Resolver): Pattern {
        // A PatternWrapper is unwrapped, so callers receive the underlying pattern.
        return if (pattern is PatternWrapper) return pattern.unwrap() else pattern
    }

    override fun toRow(path: String): ResponseValue {
        return ResponseValue.create(path, pattern, isOptional, emptyList())
    }

    override fun leafCount(): Int = 1

    override fun isLeaf(): Boolean = true

    override fun leafPattern(): Pattern = pattern
}

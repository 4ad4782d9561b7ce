/*
 * Wraps another PatternSource under one object key and delegates matching, examples and leaf
 * queries to it. The wrapper adds the key to row paths and to the patterns it builds.
 */
package io.ralraro.arazzo.internal.matching

import io.ralraro.arazzo.internal.expression.appendKey
import io.ralraro.arazzo.internal.expression.normalize
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.withoutOptionality

data class ParameterRequest(val key: String, val request: PatternSource): PatternSource {
    override fun matches(entry: PatternEntry, resolver: Resolver): Boolean {
        return request.matches(entry, resolver)
    }

    override fun matchRequest(entry: PatternEntry, resolver: Resolver): RequestKey {
        return when (val requestKey = request.matchRequest(entry, resolver)) {
            is RequestKey.Matched -> requestKey
            is RequestKey.Nested -> requestKey.wrap(this.copy(request = requestKey.remainder()))
            else -> RequestKey.Unmatched(this)
        }
    }

    override fun toRow(path: String): ResponseValue {
        // The optionality marker is stripped, so row paths carry the bare key name.
        val newPath = path.appendKey(withoutOptionality(key))
        return request.toRow(newPath)
    }

    override fun leafPattern(): Pattern = request.leafPattern()

    override val isOptional: Boolean
        get() = request.isOptional

    override fun toPattern(resolver: Resolver): Pattern? {
        val inner = request.toPattern(resolver) ?: return null
        // Builds a one-property object keyed by the normalized bare key; the method has already
        // returned null if the inner source gave no pattern.
        return JSONObjectPattern(mapOf(withoutOptionality(key).normalize() to inner))
    }

    override fun resolveExample(resolver: Resolver): Any? {
        return request.resolveExample(resolver)
    }

    override fun leafCount(): Int = request.leafCount()

    override fun isLeaf(): Boolean = request.isLeaf()
}

/*
 * A request that an earlier step's output fills. It asks for nothing more (no pattern, no open
 * leaves), keeps its place when later outputs are matched, and its row is the output's own: the
 * output's runtime expression as the value, the output entry to bind and the steps it depends on.
 */
package io.ralraro.arazzo.internal.generation.matching

import io.ralraro.arazzo.internal.matching.PatternEntry
import io.ralraro.arazzo.internal.matching.PatternSource
import io.ralraro.arazzo.internal.matching.RequestKey
import io.ralraro.arazzo.internal.matching.ResponseValue
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern

data class MatchedRequest(val request: PatternSource, val entry: PatternEntry) : PatternSource {
    override val isOptional: Boolean
        get() = request.isOptional

    override fun matches(entry: PatternEntry, resolver: Resolver): Boolean = false

    override fun matchRequest(entry: PatternEntry, resolver: Resolver): RequestKey = RequestKey.Unmatched(this)

    override fun toRow(path: String): ResponseValue =
        ResponseValue(path = entry.outputReference, pattern = entry.pattern, isOptional = entry.isOptional, dependsOn = entry.asyncDep, entries = listOf(entry))

    override fun leafPattern(): Pattern = request.leafPattern()

    override fun toPattern(resolver: Resolver): Pattern? = null

    override fun leafCount(): Int = 0

    override fun isLeaf(): Boolean = false
}

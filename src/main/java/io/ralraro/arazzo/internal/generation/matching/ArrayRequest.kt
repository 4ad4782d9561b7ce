/*
 * A request for a JSON array, as the source of its item. A list of scalars is one leaf: an output
 * list whose name fits and whose items are of the same kind fills it whole. A list of objects is
 * filled whole by a fitting output list, or item-wise by outputs that fill parts of its item.
 */
package io.ralraro.arazzo.internal.generation.matching

import io.ralraro.arazzo.internal.expression.ExpressionHelper
import io.ralraro.arazzo.internal.matching.PatternEntry
import io.ralraro.arazzo.internal.matching.PatternSource
import io.ralraro.arazzo.internal.matching.PrimitiveRequest
import io.ralraro.arazzo.internal.matching.RequestKey
import io.ralraro.arazzo.internal.matching.ResponseValue
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern

data class ArrayRequest(val key: String, val item: PatternSource, val pattern: ListPattern, override val isOptional: Boolean = false) : PatternSource {
    override fun matches(entry: PatternEntry, resolver: Resolver): Boolean {
        if (!RequestMatching.fitsName(key, entry)) return false
        val output = RequestMatching.core(entry.pattern, resolver) as? ListPattern ?: return false
        return RequestMatching.sameKind(pattern.pattern, output.pattern, resolver)
    }

    override fun matchRequest(entry: PatternEntry, resolver: Resolver): RequestKey {
        if (matches(entry, resolver)) return RequestKey.Matched.of(this, entry)
        if (isLeaf()) return RequestKey.Unmatched(this)
        return when (val itemKey = item.matchRequest(entry, resolver)) {
            is RequestKey.Matched, is RequestKey.Nested -> RequestKey.Nested(copy(item = itemKey.toSource()), entry)
            else -> RequestKey.Unmatched(this)
        }
    }

    override fun toRow(path: String): ResponseValue {
        val itemRow = item.toRow(ExpressionHelper.appendIndex(path, "[0]"))
        return ResponseValue(path = path, pattern = pattern, isOptional = isOptional, dependsOn = itemRow.dependsOn, entries = itemRow.entries)
    }

    override fun leafPattern(): Pattern = pattern

    override fun toPattern(resolver: Resolver): Pattern? {
        if (isLeaf()) return pattern
        return item.toPattern(resolver)?.let { pattern.copy(pattern = it) }
    }

    override fun leafCount(): Int = if (isLeaf()) 1 else item.leafCount()

    override fun isLeaf(): Boolean = item is PrimitiveRequest
}

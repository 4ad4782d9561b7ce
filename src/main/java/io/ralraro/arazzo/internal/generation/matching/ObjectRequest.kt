/*
 * A request for a JSON object, as one source per property (keyed by the bare property name; a
 * property's source says whether it is optional). An output of object shape whose name fits the
 * request's path and that has every required property fills it whole; otherwise an output may fill
 * properties inside it, and the object then asks only for the properties still open.
 */
package io.ralraro.arazzo.internal.generation.matching

import io.ralraro.arazzo.internal.expression.appendKey
import io.ralraro.arazzo.internal.matching.PatternEntry
import io.ralraro.arazzo.internal.matching.PatternSource
import io.ralraro.arazzo.internal.matching.RequestKey
import io.ralraro.arazzo.internal.matching.ResponseValue
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.withoutOptionality

data class ObjectRequest(val key: String, val properties: Map<String, PatternSource>, val pattern: JSONObjectPattern, override val isOptional: Boolean = false) : PatternSource {
    override fun matches(entry: PatternEntry, resolver: Resolver): Boolean {
        if (!RequestMatching.fitsName(key, entry)) return false
        val output = RequestMatching.core(entry.pattern, resolver) as? JSONObjectPattern ?: return false
        val offered = output.pattern.keys.map(::withoutOptionality).toSet()
        return properties.filterValues { !it.isOptional }.keys.all { it in offered }
    }

    override fun matchRequest(entry: PatternEntry, resolver: Resolver): RequestKey {
        if (matches(entry, resolver)) return RequestKey.Matched.of(this, entry)
        val matched = properties.mapValues { (_, property) -> property.matchRequest(entry, resolver) }
        if (matched.values.none { it is RequestKey.Matched || it is RequestKey.Nested }) return RequestKey.Unmatched(this)
        return RequestKey.Nested(copy(properties = matched.mapValues { (_, key) -> key.toSource() }), entry)
    }

    override fun toRow(path: String): ResponseValue {
        val rows = properties.map { (name, property) -> property.toRow(path.appendKey(name)) }
        return ResponseValue(path = path, pattern = pattern, isOptional = isOptional, dependsOn = rows.flatMap { it.dependsOn }.distinct(), entries = rows.flatMap { it.entries })
    }

    override fun leafPattern(): Pattern = pattern

    override fun toPattern(resolver: Resolver): Pattern? {
        // Only the properties still open are asked for; an object with none left asks for nothing.
        val open = properties.mapNotNull { (name, property) ->
            property.toPattern(resolver)?.let { (if (property.isOptional) "$name?" else name) to it }
        }
        if (open.isEmpty() && properties.isNotEmpty()) return null
        return pattern.copy(pattern = open.toMap())
    }

    override fun leafCount(): Int = if (properties.isEmpty()) 1 else properties.values.sumOf { it.leafCount() }

    override fun isLeaf(): Boolean = properties.isEmpty()
}

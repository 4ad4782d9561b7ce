/*
 * Pins a pattern at the body path a runtime expression names, inside the object patterns of a
 * response body: "$response.body.order.id" or "$message.payload.order.id" reach key "id" of key
 * "order". An expression that names no body path, or a path the pattern has no object for, leaves
 * the pattern as it is.
 */
package io.ralraro.arazzo.internal.matching.patterns

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.pattern.withoutOptionality

class ExampleMatcher {
    fun withValue(pattern: Pattern, expression: String, value: Pattern, resolver: Resolver): Pattern {
        val path = bodyPrefixes.firstNotNullOfOrNull { prefix -> expression.takeIf { it == prefix || it.startsWith("$prefix.") }?.removePrefix(prefix) }
            ?: return pattern
        return place(pattern, path.split('.').filter { it.isNotEmpty() }, value, resolver)
    }

    private fun place(pattern: Pattern, keys: List<String>, value: Pattern, resolver: Resolver): Pattern {
        if (keys.isEmpty()) return value
        val objectPattern = resolvedHop(pattern, resolver) as? JSONObjectPattern ?: return pattern
        // The key is kept as declared, optional or not, and becomes mandatory once pinned.
        val declared = objectPattern.pattern.keys.firstOrNull { withoutOptionality(it) == keys.first() } ?: return pattern
        val placed = place(objectPattern.pattern.getValue(declared), keys.drop(1), value, resolver)
        return objectPattern.copy(pattern = objectPattern.pattern - declared + (withoutOptionality(declared) to placed))
    }

    private companion object {
        val bodyPrefixes = listOf("\$response.body", "\$message.payload")
    }
}

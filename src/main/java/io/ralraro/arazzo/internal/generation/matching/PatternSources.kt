/*
 * Builds the request tree for a pattern (PatternSource.of): objects become one source per
 * property, lists a source for their item, a nullable its inner source, a choice of several shapes
 * one alternatives leaf, composites their object shape, scalars primitive leaves. Each node is
 * keyed by the path the resolver's lookup path gives it ("userId", "body.user.id", "items[0]"),
 * which is what outputs are matched against by name. References are followed, and a reference met
 * again below itself is one given leaf.
 */
package io.ralraro.arazzo.internal.generation.matching

import io.ralraro.arazzo.internal.expression.ExpressionHelper
import io.ralraro.arazzo.internal.generation.ParsedPattern
import io.ralraro.arazzo.internal.matching.PatternSource
import io.ralraro.arazzo.internal.matching.PrimitiveRequest
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.PossibleJsonObjectPatternContainer
import io.ralraro.core.pattern.ScalarType
import io.ralraro.core.pattern.isOptional
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.pattern.withPatternDelimiters
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.pattern.withoutPatternDelimiters

internal object PatternSources {
    fun of(pattern: Pattern, resolver: Resolver, isOptional: Boolean = false): PatternSource {
        val key = keyOf(resolver)
        return when (pattern) {
            is ParsedPattern -> of(pattern.pattern, resolver, isOptional)
            is DeferredPattern ->
                if (resolver.isCyclic(pattern)) GivenRequest(key, pattern, isOptional = isOptional)
                else resolver.withCyclePrevention(pattern) { of(resolvedHop(pattern, it), it, isOptional) }
            is JSONObjectPattern -> ObjectRequest(
                key = key,
                properties = pattern.pattern.entries.associate { (name, property) ->
                    withoutOptionality(name) to of(property, resolver.updateLookupPath(name), isOptional(name))
                },
                pattern = pattern,
                isOptional = isOptional
            )
            is ListPattern -> ArrayRequest(key, of(pattern.pattern, resolver.updateLookupPath("[0]")), pattern, isOptional)
            is AnyPattern -> ofChoice(key, pattern, resolver, isOptional)
            is PossibleJsonObjectPatternContainer -> GivenRequest(key, pattern, pattern.jsonObjectPattern(resolver)?.let { of(it, resolver) }, isOptional)
            is ScalarType -> PrimitiveRequest(withPatternDelimiters(key.ifEmpty { pattern.typeAlias?.let(::withoutPatternDelimiters) ?: pattern.typeName }), pattern, isOptional)
            else -> GivenRequest(key, pattern, isOptional = isOptional)
        }
    }

    private fun ofChoice(key: String, pattern: AnyPattern, resolver: Resolver, isOptional: Boolean): PatternSource {
        val nonNull = pattern.pattern.filter { it != NullPattern }
        if (nonNull.size == 1 && nonNull.size < pattern.pattern.size) return NullableRequest(of(nonNull.single(), resolver), isOptional)
        val objectShape = pattern.jsonObjectPattern(resolver)
        if (objectShape != null) return GivenRequest(key, pattern, of(objectShape, resolver), isOptional)
        return AlternativesRequest(key, nonNull.map { of(it, resolver) }, pattern, isOptional)
    }

    // "(userId)", "user", "[0]", "id" read as "userId.user[0].id".
    private fun keyOf(resolver: Resolver): String =
        resolver.lookupPath.fold("") { path, part -> ExpressionHelper.appendPath(path, withoutPatternDelimiters(part)) }
}

/*
 * Sample values of a pattern, as plain data: one generated value, or one per alternative of a
 * oneOf (null left out); a pattern with no body gives none.
 */
package io.ralraro.arazzo.internal.output

import io.ralraro.core.NoBodyPattern
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop

class PatternResolver {
    fun toValues(pattern: Pattern, resolver: Resolver): List<Any?> = when (val resolved = resolvedHop(pattern, resolver)) {
        NoBodyPattern -> emptyList()
        is AnyPattern -> resolved.pattern.filter { it != NullPattern }.map { it.generate(resolver).toNativeValue() }.distinct()
        else -> listOf(resolved.generate(resolver).toNativeValue())
    }
}

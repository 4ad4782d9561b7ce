/*
 * The checks every request node makes before taking an output: the output's name must fit the
 * request's path (OutputNameMatcher gives it a score), and the two patterns must be of the same
 * kind once references are followed and a nullable is read as its non-null alternative.
 */
package io.ralraro.arazzo.internal.generation.matching

import io.ralraro.arazzo.internal.matching.OutputNameMatcher
import io.ralraro.arazzo.internal.matching.PatternEntry
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.pattern.withoutPatternDelimiters

internal object RequestMatching {
    fun fitsName(key: String, entry: PatternEntry): Boolean = OutputNameMatcher(withoutPatternDelimiters(key))(entry) != Int.MIN_VALUE

    fun core(pattern: Pattern, resolver: Resolver): Pattern {
        val resolved = resolvedHop(pattern, resolver)
        if (resolved !is AnyPattern) return resolved
        val nonNull = resolved.pattern.filter { it != NullPattern }
        return if (nonNull.size == 1 && nonNull.size < resolved.pattern.size) resolvedHop(nonNull.single(), resolver) else resolved
    }

    fun sameKind(request: Pattern, output: Pattern, resolver: Resolver): Boolean =
        core(request, resolver).typeName == core(output, resolver).typeName
}

/*
 * Checks that the value found at a fixed breadcrumb path satisfies a given Pattern, using a
 * resolver derived from the match mode. match extracts the value through the MatchContext and
 * fails early when extraction or lookup gives nothing. Otherwise it runs the pattern and tags the
 * result with the path's breadcrumb.
 */
package io.ralraro.enterprise.internal.array

import io.ralraro.core.BreadCrumb
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.breadCrumb

class PathPatternMatcher(
    val path: BreadCrumb = BreadCrumb.from(),
    val pattern: Pattern = NullPattern,
    val matchMode: MatchMode = MatchMode.FULL
) : Matcher {
    private var matched: Boolean = false

    override fun flatten(matchContext: MatchContext): List<PathPatternMatcher> {
        return listOf(this)
    }

    override val isMatched: Boolean
        get() = matched

    override fun match(matchContext: MatchContext): MatchResult2 {
        val value = matchContext.extractValue(path)
        // If we were unable to extract value, stop here.
        if (value !is HasValue) return MatchResult2.failure("Couldn't extract path $path", path, matchContext)

        // No value at the path.
        val node = value.value.getOrNull() ?: return MatchResult2.failure("Couldn't find value at path $path", path, matchContext)

        // The match mode derives the resolver used for this check from the context's resolver; a
        // matcher built without an explicit mode uses FULL.
        val resolver = matchMode.resolver(matchContext.resolver())
        // Try to match value
        val result = pattern.matches(node, resolver).toReturnValue(matchContext)
        return MatchResult2.from(result.breadCrumb(path.value), matchContext)
    }

    /**
     * Ignores both arguments and always returns this matcher's own pattern.
     */
    override fun resolvePattern(pattern: Pattern, resolver: Resolver): Pattern {
        return this.pattern
    }
}

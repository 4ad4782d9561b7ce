/*
 * Checks that the value at a breadcrumb path matches a regular expression, and can also wrap
 * another pattern with the same regex constraint. match extracts the value through the
 * MatchContext and tests its string literal form with a regex-bearing StringPattern. It reports
 * every outcome, errors included, as a MatchResult2 rather than throwing.
 */
package io.ralraro.enterprise.internal.array

import io.ralraro.core.BreadCrumb
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.RegexConstrainedPattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.value.StringValue

data class RegexMatcher(val path: BreadCrumb, val regex: String): Matcher {
    private var matched: Boolean = false

    override val isMatched: Boolean
        get() = matched

    override fun flatten(matchContext: MatchContext): List<Matcher> {
        return listOf(this)
    }

    override fun match(matchContext: MatchContext): MatchResult2 {
        val value = matchContext.extractValue(path)
        // If we were unable to extract value, stop here.
        if (value !is HasValue) return MatchResult2.failure("Couldn't extract path $path", path, matchContext)

        val node = value.value.getOrNull() ?: return MatchResult2.failure("Couldn't find value at path $path", path, matchContext)

        // An exception thrown while building or applying the pattern, for example from a malformed
        // regex, is reported as a failure at this path.
        try {
            val pattern: Pattern = StringPattern(regex = regex)
            // Nodes of any type are first converted to their string literal text, so the regex is
            // applied to that text whatever the node's kind.
            val value = StringValue(node.toStringLiteral())
            val result = pattern.matches(value, matchContext.resolver())
            if (result.isSuccess()) return MatchResult2.Matched(matchContext)
            else {
                return MatchResult2.failure(
                    "Expected value to match regex pattern '$regex', but got '${node.displayableValue()}'",
                    path,
                    matchContext
                )
            }

        } catch (e: Exception) {
            return MatchResult2.failure("Error while performing match using regex pattern '$regex': ${e.message}", path, matchContext)
        }
    }

    override fun resolvePattern(pattern: Pattern, resolver: Resolver): Pattern {
        return RegexConstrainedPattern(pattern, regex, resolver)
    }
}

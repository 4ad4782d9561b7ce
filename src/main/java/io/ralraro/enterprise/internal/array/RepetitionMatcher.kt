/*
 * Checks that the array at a path holds at least a required number of items, and on success yields
 * an updated match context. Matching reads the value at the path from a context that carries the
 * count. It then passes counting and context resolution to the chosen strategy. Path and strategy
 * failures both come back as failure results.
 */
package io.ralraro.enterprise.internal.array

import io.ralraro.core.BreadCrumb
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnFailure

data class RepetitionMatcher(
    val path: BreadCrumb = BreadCrumb.from(),
    val times: Int = -1,
    val strategy: RepetitionStrategy = RepetitionStrategy.ANY
) : Matcher {
    // A times value of -1 means no repetition count was given
    override val isTimesSet get() = times != -1

    override fun flatten(ctx: MatchContext): List<Matcher> = listOf(this)

    override fun match(ctx: MatchContext): MatchResult2 {
        // With no count given, the match returns Unset carrying the untouched context instead of
        // passing or failing.
        if (!isTimesSet) return MatchResult2.Unset(ctx)

        val queried = ctx.withTimes(times)
        val jsonQuery = queried.valueAt(path)

        return when(jsonQuery) {
            is HasValue -> {
                val childPattern = jsonQuery.value.getOrNull() ?:
                    return MatchResult2.failure("Couldn't find value at path $path", path, queried)

                // Counting runs against the original ctx, while the resolved context and any
                // failure carry the queried context that has times set.
                when (val countResult = strategy.countAtLeast(path, childPattern, ctx, times)) {
                    is HasValue -> MatchResult2.from(strategy.resolveContext(path, childPattern, queried), queried, countResult.value)
                    is HasFailure, is HasException -> MatchResult2.from((countResult as ReturnFailure).cast(), queried)
                }
            }
            is HasFailure, is HasException -> MatchResult2.failure("Couldn't extract path $path", path, queried)
        }
    }

    override fun resolvePattern(pattern: Pattern, resolver: Resolver): Pattern = pattern
}

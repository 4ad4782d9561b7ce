/*
 * The outcome of one matcher: Matched with the context to carry on with, Unset when the matcher
 * had nothing to check, or Failure with its report. from turns a context lookup plus a count check
 * into an outcome.
 */
package io.ralraro.enterprise.internal.array

import io.ralraro.core.BreadCrumb
import io.ralraro.core.Result
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnFailure
import io.ralraro.core.pattern.ReturnValue

sealed interface MatchResult2 {
    val context: MatchContext

    data class Matched(override val context: MatchContext) : MatchResult2
    data class Unset(override val context: MatchContext) : MatchResult2
    data class Failure(val failure: Result.Failure, override val context: MatchContext) : MatchResult2 {
        val message: String get() = failure.reportString()
    }

    companion object {
        fun failure(message: String, path: BreadCrumb, context: MatchContext): MatchResult2 =
            Failure(Result.Failure(message, breadCrumb = path.value), context)

        // A failed lookup wins over the count; a count that falls short fails with the context's times.
        fun from(result: ReturnValue<MatchContext>, context: MatchContext, counted: Boolean = true): MatchResult2 = when {
            result is ReturnFailure -> Failure(result.toFailure(), context)
            !counted -> Failure(Result.Failure("The matcher expected the array to contain at least ${describeCount(context.times ?: 1)} as required, but found fewer."), context)
            else -> Matched((result as HasValue).value)
        }
    }
}

/*
 * The exact matcher: the value at the path must equal the given input (eq) or differ from it
 * (neq). A message, when given, replaces the default failure text.
 */
package io.ralraro.enterprise.internal.array

import io.ralraro.core.BreadCrumb
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.Value

/**
 * The wire text of a matchType key.
 */
enum class ValueMatchType(val value: String) {
    EQUALS("eq"),
    NOT_EQUALS("neq");

    companion object {
        /**
         * The text is trimmed before an exact, case-sensitive comparison: " neq " gives
         * NOT_EQUALS, while "EQ" gives the failure.
         */
        fun parse(text: String): ReturnValue<ValueMatchType> =
            entries.firstOrNull { it.value == text.trim() }?.let { HasValue(it) }
                ?: HasFailure("Expected key 'matchType' to be eq or neq, but got '$text'")
    }
}

data class MatchOutcome(val path: BreadCrumb, val input: Value, val matchType: ValueMatchType, val message: String? = null) : Matcher {
    override fun flatten(context: MatchContext): List<Matcher> = listOf(this)

    /**
     * A path that holds no value gives the "Couldn't find" failure before any comparison is made.
     */
    override fun match(context: MatchContext): MatchResult2 {
        val actual = context.valueAt(path).withDefault(null) { it.getOrNull() }
            ?: return MatchResult2.failure("Couldn't find value at path $path", path, context)
        // The match succeeds when equality agrees with the mode. For neq with input 5 and actual
        // 5, true == false is false, so it fails with "Expected anything but 5".
        if ((actual == input) == (matchType == ValueMatchType.EQUALS)) return MatchResult2.Matched(context)
        val expected = if (matchType == ValueMatchType.EQUALS) "exactly" else "anything but"
        return MatchResult2.failure(message ?: "Expected $expected ${input.displayableValue()}, but got ${actual.displayableValue()}", path, context)
    }

    /**
     * For eq, the pattern becomes an exact pattern of the input; neq leaves the given pattern
     * unchanged.
     */
    override fun resolvePattern(pattern: Pattern, resolver: Resolver): Pattern =
        if (matchType == ValueMatchType.EQUALS) ExactValuePattern(input) else pattern
}

/*
 * Checks that the value at a breadcrumb path is a JSON array whose size meets either an exact
 * length or a minimum and maximum bound. match resolves the path against the context, then checks
 * the value's type, then compares its size. Every failure carries both the path and the context.
 */
package io.ralraro.enterprise.internal.array

import io.ralraro.core.BreadCrumb
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.JSONArrayValue

data class ArrayLengthMatcher(
    val path: BreadCrumb,
    val minLength: Int? = null,
    val maxLength: Int? = null,
    val length: Int? = null,
) : Matcher {
    override val isExhaustive: Boolean = false

    // A length matcher is a single leaf matcher.
    override fun flatten(context: MatchContext): List<Matcher> {
        return listOf(this)
    }

    override fun match(context: MatchContext): MatchResult2 {
        // The lookup result is unwrapped to a value or null. Null ends matching with a failure
        // that names the path, before any type or size check runs.
        val value = context.valueAt(path).withDefault(null) { optional -> optional.getOrNull() } ?: return MatchResult2.failure(
            "Couldn't find value at path $path",
            path,
            context,
        )

        // Any value that is not a JSONArrayValue fails here, and LengthValues produces its
        // description.
        if (value !is JSONArrayValue) {
            return MatchResult2.failure(
                "The matcher expected an array for its length assertion, but found ${LengthValues.describe(value)}.",
                path,
                context,
            )
        }

        val actualLength = value.list.size

        // Checks run in the order exact length, then minimum, then maximum, and only the first
        // violated one is reported; null bounds are skipped. For example, with minLength 2,
        // maxLength 5 and one item, the message reads "at least 2 items, but found 1".
        return when {
            length != null && actualLength != length -> MatchResult2.failure(
                "The matcher expected the array to contain exactly ${describeCount(length)}, but found $actualLength.",
                path,
                context,
            )

            minLength != null && actualLength < minLength -> MatchResult2.failure(
                "The matcher expected the array to contain at least ${describeCount(minLength)}, but found $actualLength.",
                path,
                context,
            )

            maxLength != null && actualLength > maxLength -> MatchResult2.failure(
                "The matcher expected the array to contain at most ${describeCount(maxLength)}, but found $actualLength.",
                path,
                context,
            )

            else -> MatchResult2.Matched(context)
        }
    }

    // Length assertions leave the pattern unchanged.
    override fun resolvePattern(pattern: Pattern, resolver: Resolver): Pattern {
        return pattern
    }
}

/*
 * Builds a RepetitionMatcher from the attributes of a value, reading an optional times count and
 * an optional strategy name. createFromValue rejects unsuitable values, then hands the attribute map
 * to createFromMap. createFromMap fills in defaults, type-checks each key and parses the
 * strategy. Every failure comes back as a result tied to the matcher path instead of being thrown.
 */
package io.ralraro.enterprise.internal.array

import io.ralraro.core.BreadCrumb
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnFailure
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

class RepeatMatcherFactory: MatcherFactory {
    override val typeKey: String = "repeat"

    override fun createFromValue(matcherValue: BreadCrumb, sContextValue: Value, ctx: MatchContext): ReturnValue<out Matcher> {
        // Null or empty attributes, or a map holding neither times nor value, fail with the
        // value's displayable form.
        val attributes = MapValueReader.toMapOrNull(sContextValue)?.takeIf {
            it.isNotEmpty() && hasRequiredKey(matcherValue, it)
        } ?: return HasFailure<RepetitionMatcher>("RepetitionMatcher can not be created from '${sContextValue.displayableValue()}'", matcherValue)

        return createFromMap(matcherValue, attributes, ctx)
    }

    override fun hasRequiredKey(matcherValue: BreadCrumb, params: Map<String, Value>): Boolean {
        return params.containsKey(RepetitionKeys.TIMES_KEY) || params.containsKey(RepetitionKeys.VALUE_KEY)
    }

    override fun createFromMap(matcherValue: BreadCrumb, params: Map<String, Value>, ctx: MatchContext): ReturnValue<out Matcher> {
        // A missing times defaults to 1, so a map holding only value: each requires at least one
        // equal item.
        val times = params.getOrDefault(RepetitionKeys.TIMES_KEY, NumberValue(1)).let {
            if (it !is NumberValue) return HasFailure<RepetitionMatcher>("Expected key '${RepetitionKeys.TIMES_KEY}' to be a number", matcherValue)
            it
        }

        // A missing value defaults to any, and a non-string value fails before parsing is tried.
        val strategy = params.getOrDefault(RepetitionKeys.VALUE_KEY, StringValue("any")).let {
            if (it !is StringValue) return HasFailure<RepetitionMatcher>("Expected key '${RepetitionKeys.VALUE_KEY}' to be a string", matcherValue)

            when(val parsed = RepetitionStrategy.parse(it.nativeValue)) {
                is HasValue -> parsed.value
                is HasFailure, is HasException -> return (parsed as ReturnFailure).cast()
            }
        }

        // The number is narrowed with toInt, and a times of -1 here yields a matcher whose match
        // reports Unset.
        return HasValue(RepetitionMatcher(path = matcherValue, times = times.nativeValue.toInt(), strategy = strategy))
    }
}

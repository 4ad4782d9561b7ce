/*
 * Recognises and builds matchers from a map holding an `exact` value. `hasRequiredKey` lets each
 * subclass claim only maps whose matchType equals its own. `createFromMap` turns such a map into a
 * MatchOutcome. `createFromValue` decodes a value and hands it to `createFromMap` when
 * the decoded map qualifies, and otherwise wraps the value with this matcher's own matchType.
 */
package io.ralraro.enterprise.internal.array

import io.ralraro.core.BreadCrumb
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnFailure
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

/**
 * Shared plumbing for matchers configured by an `exact` key and an optional `matchType` key,
 * which defaults to `eq`. A plain value maps to a [MatchOutcome] with the given [matchType].
 */
abstract class ExactValueMatcher(
    private val matchType: ValueMatchType,
) : MatcherFactory {
    /**
     * An absent matchType counts as eq, and a map is claimed only when both the type agrees and
     * `exact` is present.
     */
    override fun hasRequiredKey(key: BreadCrumb, map: Map<String, Value>): Boolean {
        return map.getOrDefault("matchType", StringValue("eq"))
            .toStringLiteral()
            .let(ValueMatchType::parse)
            .withDefault(ValueMatchType.EQUALS) { it } == matchType && map.containsKey("exact")
    }

    override fun createFromMap(key: BreadCrumb, map: Map<String, Value>, context: MatchContext): ReturnValue<MatchOutcome> {
        val value = map["exact"] ?: return HasFailure("Expected key 'exact' to be present", key)
        // A non-null result from validateValue is returned unchanged, before matchType is even
        // read.
        return value.validateValue(key) ?: run {
            // A non-string matchType fails outright instead of being parsed.
            when (val match = map.getOrDefault("matchType", StringValue("eq"))) {
                is StringValue -> {
                    when (val matchType = ValueMatchType.parse(match.nativeValue)) {
                        is HasValue -> HasValue(
                            MatchOutcome(
                                path = key,
                                input = value,
                                matchType = matchType.value,
                                null,
                            )
                        )

                        is HasFailure, is HasException -> (matchType as ReturnFailure).cast()
                    }
                }

                else -> HasFailure("Expected key 'matchType' to be eq or neq", key)
            }
        }
    }

    override fun createFromValue(key: BreadCrumb, value: Value, context: MatchContext): ReturnValue<MatchOutcome> {
        // A validation failure stops the match before the value is decoded.
        value.validateValue(key)?.let { return it }
        val actualValue = MapValueReader.toMapOrNull(value)

        // A null or empty decoded map, or one another matcher type would claim, falls through to
        // the plain outcome below.
        return if(!actualValue.isNullOrEmpty() && hasRequiredKey(key, actualValue)) {
            createFromMap(key, actualValue, context)
        } else {
            HasValue(
                MatchOutcome(
                    path = key,
                    input = value,
                    matchType = matchType,
                    null,
                )
            )
        }
    }
}

/*
 * Builds one kind of Matcher: hasRequiredKey tells whether a $match(...) map holds this kind's
 * keys, createFromMap builds from that map and createFromValue from a value given outside
 * $match(...). factories lists every kind in the order parse asks them.
 */
package io.ralraro.enterprise.internal.array

import io.ralraro.core.BreadCrumb
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.Value

interface MatcherFactory {
    val typeKey: String? get() = null

    fun hasRequiredKey(key: BreadCrumb, map: Map<String, Value>): Boolean

    fun createFromMap(key: BreadCrumb, map: Map<String, Value>, matchContext: MatchContext): ReturnValue<Matcher>

    fun createFromValue(key: BreadCrumb, value: Value, matchContext: MatchContext): ReturnValue<Matcher>

    companion object {
        val factories: List<MatcherFactory> = listOf(
            ArrayLengthMatcherFactory(),
            DataTypePatternFactory(),
            RegexPatternFactory(),
            RepeatMatcherFactory(),
            object : ExactValueMatcher(ValueMatchType.EQUALS) {},
            object : ExactValueMatcher(ValueMatchType.NOT_EQUALS) {},
        )
    }
}

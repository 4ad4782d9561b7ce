/*
 * One matcher of a $match(...) expression: it checks the value at its path in a MatchContext and
 * can constrain the pattern of that value. parse reads "$match(key: value, ...)" (or a JSON object
 * holding the same keys) and lets the first factory that recognises the keys build the matcher.
 */
package io.ralraro.enterprise.internal.array

import io.ralraro.core.BreadCrumb
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.Value

interface Matcher {
    val isExhaustive: Boolean get() = true
    val isMatched: Boolean get() = false
    val isTimesSet: Boolean get() = false

    fun match(context: MatchContext): MatchResult2

    fun flatten(context: MatchContext): List<Matcher>

    fun resolvePattern(pattern: Pattern, resolver: Resolver): Pattern

    companion object {
        fun parse(path: BreadCrumb, value: Value, context: MatchContext): ReturnValue<Matcher> {
            val map = MapValueReader.toMapOrNull(value)
                ?: return HasFailure("Expected a \$match(...) expression, but got ${value.displayableValue()}", path)
            val factory = MatcherFactory.factories.firstOrNull { it.hasRequiredKey(path, map) }
                ?: return HasFailure("\$match(...) holds no known matcher key, only ${map.keys.joinToString()}", path)
            // Keys written inside $match(...) build the matcher directly; any other value holding
            // them is handed over whole.
            return if (MapValueReader.isMatchExpression(value)) factory.createFromMap(path, map, context)
            else factory.createFromValue(path, value, context)
        }
    }
}

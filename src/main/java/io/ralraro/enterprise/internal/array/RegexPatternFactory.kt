/*
 * Builds RegexMatcher instances from a map whose 'pattern' key holds the regular expression as a
 * string. createFromValue accepts only values that read as a non-empty map with that key and
 * delegates to createFromMap, which checks the key's type.
 */
package io.ralraro.enterprise.internal.array

import io.ralraro.core.BreadCrumb
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

class RegexPatternFactory : MatcherFactory {
    override val typeKey: String = "regex"

    override fun createFromValue(
        key: BreadCrumb,
        value: Value,
        matchContext: MatchContext
    ): ReturnValue<RegexMatcher> {
        val map = MapValueReader.toMapOrNull(value)
        return if(!map.isNullOrEmpty() && hasRequiredKey(key, map)) {
            createFromMap(key, map, matchContext)
        } else {
            HasFailure("Cannot create RegexMatcher from value '${value.displayableValue()}", key.value)
        }
    }

    override fun hasRequiredKey(key: BreadCrumb, map: Map<String, Value>): Boolean {
        return patternKey in map
    }

    override fun createFromMap(key: BreadCrumb, map: Map<String, Value>, matchContext: MatchContext): ReturnValue<RegexMatcher> {
        val value = map["pattern"] ?: return HasFailure("Expected key 'pattern' to be present", key.value)

        // The regex string is stored without being compiled, so a malformed expression only shows
        // up as a failure when RegexMatcher.match runs.
        if (value !is StringValue) return HasFailure("Expected key 'pattern' to be a string", key.value)

        return HasValue(RegexMatcher(key, value.nativeValue))
    }
}

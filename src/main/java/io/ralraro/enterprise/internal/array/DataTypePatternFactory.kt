/*
 * Builds PathPatternMatcher instances from a 'dataType' entry, given either as a bare string
 * naming a data type or as a map holding 'dataType' and an optional 'partial' mode. Both routes
 * look up the type name through the context's resolver. A lookup exception or an invalid mode
 * becomes a failure result rather than a thrown error.
 */
package io.ralraro.enterprise.internal.array

import io.ralraro.core.BreadCrumb
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnFailure
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.withPatternDelimiters
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

class DataTypePatternFactory : MatcherFactory {
    override val typeKey: String = "pattern"
    override fun createFromValue(key: BreadCrumb, value: Value, matchContext: MatchContext): ReturnValue<PathPatternMatcher> {
        // Only strings are accepted here. A string that reads as a non-empty map with a 'dataType'
        // key is handed to createFromMap; otherwise the whole string is taken as the type name.
        if (value !is StringValue) return HasFailure("Invalid 'dataType', expected String got ${value.displayableValue()}", key.value)
        val map = MapValueReader.toMapOrNull(value)
        if (!map.isNullOrEmpty() && hasRequiredKey(key, map)) return createFromMap(key, map, matchContext)

        val result = parsePattern(value.nativeValue, matchContext.resolver())
        if (result !is HasValue) return (result as ReturnFailure).breadCrumb(key.value).cast()
        return HasValue(PathPatternMatcher(key, result.value))
    }

    override fun hasRequiredKey(key: BreadCrumb, map: Map<String, Value>): Boolean {
        return map.containsKey("dataType")
    }

    override fun createFromMap(key: BreadCrumb, map: Map<String, Value>, matchContext: MatchContext): ReturnValue<PathPatternMatcher> {
        if (!hasRequiredKey(key, map)) return HasFailure("Missing or invalid property 'dataType'", key.value)

        val dataTypeValue = map.getValue("dataType")
        if (dataTypeValue !is StringValue) return HasFailure("Expected property 'dataType' to be string")
        // A missing 'partial' defaults to "full", so a map holding only 'dataType' yields a
        // full-mode matcher.
        val partialValue = map["partial"] ?: StringValue("full")
        if (partialValue !is StringValue) return HasFailure("Expected property 'partial' to be string")

        val patternResult = parsePattern(dataTypeValue.nativeValue, matchContext.resolver())
        if (patternResult !is HasValue) return (patternResult as ReturnFailure).breadCrumb(key.value).cast()

        val matchModeResult = MatchMode.fromValue(partialValue.nativeValue)
        if (matchModeResult !is HasValue) return (matchModeResult as ReturnFailure).breadCrumb(key.value).cast()

        return HasValue(PathPatternMatcher(key, patternResult.value, matchModeResult.value))
    }

    /**
     * Wraps the name with withPatternDelimiters before asking the resolver for it, and converts
     * any exception thrown by the lookup into a HasException instead of letting it propagate.
     */
    private fun parsePattern(key: String, resolver: Resolver): ReturnValue<Pattern> {
        return runCatching {
            resolver.getPattern(withPatternDelimiters(key))
        }.fold(
            onSuccess = { pattern -> HasValue(pattern) },
            onFailure = { exception -> HasException(exception) }
        )
    }
}

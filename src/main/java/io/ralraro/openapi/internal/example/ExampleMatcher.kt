/*
 * Decides whether a stored resource belongs to an incoming request by comparing it with the
 * request's path parameter values, and parses raw query strings into typed values. Path values are
 * pulled out with the scenario's path pattern, keeping only the operation's scope parameters. They
 * are then checked against a response body that the ResourceMapper builds for the stored resource.
 * Numeric fields are compared by value rather than by representation.
 */
package io.ralraro.openapi.internal.example

import io.ralraro.core.HttpRequest
import io.ralraro.core.Resolver
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.QueryParameterArrayPattern
import io.ralraro.core.pattern.QueryParameterScalarPattern
import io.ralraro.core.pattern.parsedScalarValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.Value
import io.ralraro.openapi.internal.stateful.ResolvedResourceOperation
import io.ralraro.openapi.internal.stateful.StoredResource

internal class ExampleMatcher(private val ordering: ResourceMapper) {

    fun extractPathValues(
        request: HttpRequest,
        scenario: Scenario,
        operation: ResolvedResourceOperation
    ): Map<String, Value>? {
        // With no scope parameters there is nothing to match. The empty map makes
        // matchesExampleRequest accept every stored resource.
        if (operation.scopePathParameters.isEmpty()) return emptyMap()
        val pathPattern = scenario.httpRequestPattern.httpPathPattern
        val requestPathValues: Map<String, Value> = pathPattern?.extractPathParams(
            request.path.orEmpty(), scenario.resolver
        ) ?: emptyMap()

        // The `return null` inside the lambda leaves the whole function. If any one scope
        // parameter is missing from the request path, the result is null rather than a partial
        // map.
        return operation.scopePathParameters.associateWith { requestPathValues[it] ?: return null }
    }

    fun matchesExampleRequest(
        stored: StoredResource,
        request: HttpRequest,
        scenario: Scenario,
        operation: ResolvedResourceOperation,
        operations: List<ResolvedResourceOperation>
    ): Boolean {
        // null means the request path lacked a scope parameter, so no stored resource can match
        // it.
        val pathValues = extractPathValues(request, scenario, operation) ?: return false
        if (pathValues.isEmpty()) return true
        val identity = ordering.findResourceIdentity(operations, operation) ?: return false
        return matchesJsonValues(ordering.buildResponseBody(stored, identity), pathValues)
    }

    fun parseQueryValues(values: List<String>, pattern: Pattern?, resolver: Resolver): Value {
        // An array pattern is reduced to its only element pattern, or to its first one when it has
        // several. A scalar query pattern is unwrapped to its inner pattern.
        val singlePattern = when (pattern) {
            is QueryParameterArrayPattern -> pattern.pattern.singleOrNull()
                ?: pattern.pattern.firstOrNull()
            is QueryParameterScalarPattern -> pattern.pattern
            else -> pattern
        }
        val parsed = values.map { value ->
            singlePattern?.parse(value, resolver) ?: parsedScalarValue(value)
        }
        // An array pattern always yields an array, even for one value. Otherwise an array appears
        // only for several values; for example, `["5"]` gives a single value and `["5","6"]` gives
        // a two-element array. An empty list with a non-array pattern makes `single()` throw.
        return if (pattern is QueryParameterArrayPattern || parsed.size > 1) {
            JSONArrayValue(parsed)
        } else {
            parsed.single()
        }
    }

    fun matchesJsonValues(json: JSONObjectValue, expectedValues: Map<String, Value>): Boolean {
        // An empty expected map returns true. A key missing from the JSON returns false at once.
        return expectedValues.all { (key, expected) ->
            val actual = json.jsonObject[key] ?: return false
            if (actual is NumberValue && expected is NumberValue) {
                // Goes through BigDecimal `compareTo`, which ignores scale, so 1 and 1.0 count as
                // equal even where plain equality of the numbers differs.
                actual.number.toString().toBigDecimal().compareTo(expected.number.toString().toBigDecimal()) == 0
            } else {
                actual == expected
            }
        }
    }
}

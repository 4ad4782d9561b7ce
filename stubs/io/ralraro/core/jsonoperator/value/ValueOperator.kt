/* Stand-in for the outside library io.ralraro.core.jsonoperator.value: written from this project's callers, called
 * members only. Replaces the value at a path in a JSON value without changing the original; update fails when the path
 * does not lead to an existing value, finalize gives the changed value. */
package io.ralraro.core.jsonoperator.value

import io.ralraro.core.jsonoperator.PathSegment
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.Result
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

class ValueOperator private constructor(private val value: Value) {
    fun update(segments: List<PathSegment>, replacement: Value): ReturnValue<ValueOperator> =
        replaced(value, segments, replacement)?.let { HasValue(ValueOperator(it)) }
            ?: HasFailure(Result.Failure("No value at ${segments.firstOrNull()?.parsedPath ?: "the root"} to update"))

    fun finalize(): ReturnValue<Value> = HasValue(value)

    private fun replaced(current: Value, segments: List<PathSegment>, replacement: Value): Value? {
        val segment = segments.firstOrNull() ?: return replacement
        val rest = segments.drop(1)
        return when {
            segment is PathSegment.Key && current is JSONObjectValue -> current.jsonObject[segment.key]?.let { child ->
                replaced(child, rest, replacement)?.let { JSONObjectValue(current.jsonObject + (segment.key to it)) }
            }
            segment is PathSegment.Index && current is JSONArrayValue -> current.list.getOrNull(segment.index)?.let { child ->
                replaced(child, rest, replacement)?.let { JSONArrayValue(current.list.toMutableList().apply { set(segment.index, it) }) }
            }
            else -> null
        }
    }

    companion object {
        fun from(value: Value): ValueOperator = ValueOperator(value)
    }
}

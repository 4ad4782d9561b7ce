/*
 * What matchers read: the value being matched, the resolver for its patterns and, during a repeat
 * check, the repetition count. Paths are breadcrumbs such as "items[0].name". A context that
 * carries a count reads, where the path holds an array, the item that repeats: its first item.
 */
package io.ralraro.enterprise.internal.array

import io.ralraro.core.BreadCrumb
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.Value
import java.util.Optional

class MatchContext(private val resolver: Resolver, val value: Value = NullValue, val times: Int? = null) {
    fun resolver(): Resolver = resolver

    fun withTimes(times: Int): MatchContext = MatchContext(resolver, value, times)

    // A missing key or index gives an empty Optional; stepping into a scalar is a failure.
    fun valueAt(path: BreadCrumb): ReturnValue<Optional<Value>> {
        var current: Value? = value
        for (segment in segments(path)) {
            current = when (val node = current) {
                null -> break
                is JSONObjectValue -> node.jsonObject[segment]
                is JSONArrayValue -> node.list.getOrNull(index(segment) ?: return HasFailure("Expected an array index at '$segment' of path $path", path))
                else -> return HasFailure("Couldn't read '$segment' of ${node.displayableType()} at path $path", path)
            }
        }
        if (times != null && current is JSONArrayValue) current = current.list.firstOrNull()
        return HasValue(Optional.ofNullable(current))
    }

    fun extractValue(path: BreadCrumb): ReturnValue<Optional<Value>> = valueAt(path)

    fun withValueAt(path: BreadCrumb, newValue: Value): MatchContext = MatchContext(resolver, put(value, segments(path), newValue), times)

    fun fullPath(path: BreadCrumb): String = path.value

    private fun put(target: Value, segments: List<String>, newValue: Value): Value {
        if (segments.isEmpty()) return newValue
        val index = index(segments.first())
        return when {
            target is JSONArrayValue && index != null && index in target.list.indices ->
                JSONArrayValue(target.list.toMutableList().also { it[index] = put(it[index], segments.drop(1), newValue) })
            target is JSONObjectValue ->
                JSONObjectValue(target.jsonObject + (segments.first() to put(target.jsonObject[segments.first()] ?: NullValue, segments.drop(1), newValue)))
            else -> target
        }
    }

    private fun segments(path: BreadCrumb): List<String> = Regex("""\[\d+]|[^.\[]+""").findAll(path.value).map { it.value }.toList()

    private fun index(segment: String): Int? = segment.removeSurrounding("[", "]").toIntOrNull()
}

// Looked-up values come as Optionals; matchers read them as nullable values.
internal fun <T : Any> Optional<T>.getOrNull(): T? = orElse(null)

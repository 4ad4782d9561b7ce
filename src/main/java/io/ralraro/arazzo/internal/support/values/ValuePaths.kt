/*
 * Reads and writes values in a JSON value tree by a dotted path such as "workflows.w1.inputs" or
 * "body.items[0].id" (or "body#/items/0/id"), and turns value trees into plain Kotlin maps.
 */
package io.ralraro.arazzo.internal.support.values

import io.ralraro.arazzo.internal.expression.PathSegment2
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

/** Carries the caller's state through a conversion. */
data class ConversionContext<T>(val state: T)

class PayloadMapper {
    fun toMap(value: JSONObjectValue, context: ConversionContext<*>): Map<String, Any?> = value.toNativeValue()
}

/** A key segment, or an index segment when [index] is set. */
private data class PathPart(val key: String?, val index: Int?)

// A dotted path with [n] indexes, optionally followed by a JSON pointer fragment ("outputs.token#/id").
private fun parsePath(path: String): List<PathPart> = PathSegment2.PathParser.parse(path).map { segment ->
    when (segment) {
        is PathSegment2.KeySegment -> PathPart(segment.key, null)
        is PathSegment2.IndexSegment -> PathPart(null, segment.index)
    }
}

class ValueLookup {
    /** Throws a ContractException when any part of the path is missing. */
    fun lookup(root: Value, path: String): Value = parsePath(path).fold(root) { current, part ->
        val next = when {
            part.key != null -> (current as? JSONObjectValue)?.jsonObject?.get(part.key)
            else -> (current as? JSONArrayValue)?.list?.getOrNull(part.index!!)
        }
        next ?: throw ContractException("No value found at '$path'")
    }
}

class ValueUpdater {
    /** Sets [value] at [path], creating the objects on the way that do not exist yet. */
    fun update(root: Value, path: String, value: Value): Value = update(root, parsePath(path), value)

    private fun update(current: Value?, parts: List<PathPart>, value: Value): Value {
        if (parts.isEmpty()) return value
        val part = parts.first()
        return if (part.key != null) {
            val obj = (current as? JSONObjectValue)?.jsonObject.orEmpty()
            JSONObjectValue(obj + (part.key to update(obj[part.key], parts.drop(1), value)))
        } else {
            val list = (current as? JSONArrayValue)?.list.orEmpty()
            val index = part.index!!
            if (index > list.size) throw ContractException("Index $index is out of range")
            val updated = update(list.getOrNull(index), parts.drop(1), value)
            JSONArrayValue(if (index == list.size) list + updated else list.toMutableList().also { it[index] = updated })
        }
    }
}

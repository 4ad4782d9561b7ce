/* Stand-in for the outside library io.ralraro.core (utilities: conversions into Values): written from this project's
 * callers, called members only. JSON text is read by Jackson into plain data, which toValue() turns into Values. */
package io.ralraro.core.utilities

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.value.BinaryValue
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

internal val strictJsonMapper: ObjectMapper = ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)

/** Strict JSON: the whole text must be one JSON value. Throws Jackson's exception otherwise. */
fun jsonStringToValue(value: String): Value = strictJsonMapper.readValue(value, Any::class.java).toValue()

/** Plain data (maps, lists, strings, numbers, booleans, null) as a Value; other objects go through their JSON form. */
fun Any?.toValue(): Value = when (this) {
    null -> NullValue
    is Value -> this
    is String -> StringValue(this)
    is Number -> NumberValue(this)
    is Boolean -> BooleanValue(this)
    is ByteArray -> BinaryValue(this)
    is Map<*, *> -> JSONObjectValue(entries.associate { (key, value) -> key.toString() to value.toValue() })
    is Iterable<*> -> JSONArrayValue(map { it.toValue() })
    is Array<*> -> JSONArrayValue(map { it.toValue() })
    else -> runCatching { strictJsonMapper.convertValue(this, Any::class.java) }.getOrNull()
        ?.takeUnless { it::class == this::class }?.toValue() ?: StringValue(toString())
}

/* Stand-in for the outside library io.ralraro.core (values): written from this project's callers, called members only.
 * JSON objects and arrays of Values; their text forms are written by Jackson from the native data. */
package io.ralraro.core.value

import com.fasterxml.jackson.databind.ObjectMapper

private val jsonWriter = ObjectMapper()

private fun prettyJson(native: Any?): String = jsonWriter.writerWithDefaultPrettyPrinter().writeValueAsString(native)
private fun compactJson(native: Any?): String = jsonWriter.writeValueAsString(native)

data class JSONObjectValue(val jsonObject: Map<String, Value> = emptyMap()) : Value {
    override fun toStringLiteral(): String = prettyJson(toNativeValue())
    override fun toUnformattedString(): String = compactJson(toNativeValue())
    override fun displayableType(): String = "json object"
    override fun toNativeValue(): Map<String, Any?> = jsonObject.mapValuesTo(LinkedHashMap()) { it.value.toNativeValue() }
    override fun toString(): String = toStringLiteral()

    /** This object with only the given keys. */
    fun removeKeysNotPresentIn(keys: Set<String>): JSONObjectValue = JSONObjectValue(jsonObject.filterKeys { it in keys })
}

data class JSONArrayValue(val list: List<Value> = emptyList()) : Value {
    override fun toStringLiteral(): String = prettyJson(toNativeValue())
    override fun toUnformattedString(): String = compactJson(toNativeValue())
    override fun displayableType(): String = "json array"
    override fun toNativeValue(): List<Any?> = list.map { it.toNativeValue() }
    override fun toString(): String = toStringLiteral()
}

/*
 * Adapts Ralraro Value trees to the generic JSON walker and the template resolver. Inspection
 * methods sort a value into a NodeKind and expose object entries and array items as lazy
 * sequences. Builder methods go the other way, wrapping text, properties and elements back into
 * Values. resolve parses raw template text into a Value, and describe renders a Value as JSON-like
 * text.
 */
package io.ralraro.openapi.internal.template.json

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.core.pattern.parsedJsonValue
import io.ralraro.core.utilities.jsonStringToValue
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.enterprise.internal.json.JsonLikeElement
import io.ralraro.enterprise.internal.json.JsonAdapter
import io.ralraro.enterprise.internal.json.LookupResult
import io.ralraro.enterprise.internal.json.NodeKind
import io.ralraro.enterprise.internal.json.JsonLikeProperty
import io.ralraro.enterprise.internal.json.Resolver2
import kotlin.sequences.Sequence

internal class JsonValueAdapter : JsonAdapter<Value>, Resolver2<Value> {
    /**
     * Any Value type outside the six JSON kinds maps to UNKNOWN instead of failing.
     */
    override fun kindOf(value: Value): NodeKind {
        return when (value) {
            is NullValue -> NodeKind.NULL
            is StringValue -> NodeKind.STRING
            is NumberValue -> NodeKind.NUMBER
            is BooleanValue -> NodeKind.BOOLEAN
            is JSONArrayValue -> NodeKind.ARRAY
            is JSONObjectValue -> NodeKind.OBJECT
            else -> NodeKind.UNKNOWN
        }
    }

    /**
     * Only strings yield text; numbers, booleans and null give null here.
     */
    override fun stringValue(value: Value): String? {
        return (value as? StringValue)?.nativeValue
    }

    override fun properties(value: Value): Sequence<JsonLikeProperty<Value>> {
        // Non-objects have no properties, so callers can ask any node without checking its kind
        // first.
        if (value !is JSONObjectValue) return emptySequence()

        return value.jsonObject.entries.asSequence().map { (key, nodeValue) ->
            JsonLikeProperty(value = nodeValue, key = key)
        }
    }

    override fun elements(value: Value): Sequence<JsonLikeElement<Value>> {
        if (value !is JSONArrayValue) return emptySequence()

        // Indices count from 0 in list order, so [a, b] gives (a, 0) and (b, 1).
        return value.list.asSequence().mapIndexed { index, element ->
            JsonLikeElement(value = element, index = index)
        }
    }

    /**
     * Text always becomes a string value, never a parsed number or boolean.
     */
    override fun fromText(text: String): Value = StringValue(text)

    override fun fromProperties(properties: List<JsonLikeProperty<Value>>): Value {
        // When keys repeat, associate keeps the value of the last property.
        val jsonObject = properties.associate { property ->
            property.key to property.value
        }
        return JSONObjectValue(jsonObject)
    }

    override fun fromElements(elements: List<Value>): Value {
        return JSONArrayValue(elements)
    }

    override fun resolve(raw: String): LookupResult<Value> {
        // The strict parser is tried first, and the kind is taken from whatever value it returns.
        return try {
            val value = jsonStringToValue(raw)
            LookupResult.Success(value = value, kind = kindOf(value))
        } catch (e: Throwable) {
            // Falls back to the lenient parser; a failure reports the error of the first attempt
            runCatching { parsedJsonValue(raw) }
                .map { LookupResult.Success(value = it, kind = kindOf(it)) }
                .getOrElse { LookupResult.Failure(message = e.message ?: "Could not parse template value") }
        }
    }

    /**
     * Strings are quoted and escaped through Jackson, so hi becomes "hi"; other values use their
     * unformatted text.
     */
    override fun describe(value: Value): String = when (value) {
        is NullValue -> "null"
        is StringValue -> objectMapper.writeValueAsString(value.nativeValue)
        else -> value.toUnformattedString()
    }

    private companion object {
        /**
         * One shared mapper with the Kotlin module serves every describe call.
         */
        val objectMapper = ObjectMapper().registerKotlinModule()
    }
}

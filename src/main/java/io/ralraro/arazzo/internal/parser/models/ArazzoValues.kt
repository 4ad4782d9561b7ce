/*
 * Values an Arazzo document carries: ArazzoValue is any JSON value (a literal or a runtime
 * expression text), ArazzoResolvableValue is a parameter or payload value (a literal or expression,
 * or a selector object with context, selector and type), and OutputValue is a step or workflow
 * output (an expression, or a selector object). Each reads from and writes back to plain JSON.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonValue
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.NullValue as CoreNull
import io.ralraro.core.value.StringValue as CoreString

/**
 * Every ArazzoValue field is read through Reader, so any JSON shape is accepted.
 */
@JsonDeserialize(using = ArazzoValue.Reader::class)
sealed interface ArazzoValue {
    data class StringValue(val value: String) : ArazzoValue
    data class NumberValue(val value: Number) : ArazzoValue
    data class BooleanValue(val value: Boolean) : ArazzoValue
    data object NullValue : ArazzoValue
    data class AnythingArrayValue(val value: List<ArazzoValue>) : ArazzoValue
    data class AnythingMapValue(val value: Map<String, ArazzoValue>) : ArazzoValue

    /**
     * Writing uses this native form, so a value is written back as the plain JSON it was read
     * from, with NullValue written as null.
     */
    @JsonValue
    fun toNative(): Any? = when (this) {
        is StringValue -> value
        is NumberValue -> value
        is BooleanValue -> value
        NullValue -> null
        is AnythingArrayValue -> value.map { it.toNative() }
        is AnythingMapValue -> value.mapValues { it.value.toNative() }
    }

    /**
     * The value is converted recursively into the core value tree; arrays and maps keep their
     * order.
     */
    fun toValue(): Value = when (this) {
        is StringValue -> CoreString(value)
        is NumberValue -> io.ralraro.core.value.NumberValue(value)
        is BooleanValue -> io.ralraro.core.value.BooleanValue(value)
        NullValue -> CoreNull
        is AnythingArrayValue -> JSONArrayValue(value.map { it.toValue() })
        is AnythingMapValue -> JSONObjectValue(value.mapValues { it.value.toValue() })
    }

    class Reader : JsonDeserializer<ArazzoValue>() {
        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ArazzoValue = fromNode(p.codec.readTree(p))
        /**
         * An explicit JSON null becomes NullValue instead of a Kotlin null.
         */
        override fun getNullValue(ctxt: DeserializationContext): ArazzoValue = NullValue
    }

    companion object {
        /**
         * Objects and arrays are read recursively. Any other scalar that is not a number, boolean,
         * null or missing node is kept as its text. For example, 42 gives NumberValue(42), while
         * "42" gives StringValue("42").
         */
        fun fromNode(node: JsonNode): ArazzoValue = when {
            node.isObject -> AnythingMapValue(node.properties().associate { it.key to fromNode(it.value) })
            node.isArray -> AnythingArrayValue(node.map(::fromNode))
            node.isNumber -> NumberValue(node.numberValue())
            node.isBoolean -> BooleanValue(node.booleanValue())
            node.isNull || node.isMissingNode -> NullValue
            else -> StringValue(node.asText())
        }

        // Takes a core Value, a Jackson node or a plain Kotlin value (map, list, string, number, boolean).
        fun from(value: Any?): ArazzoValue = when (value) {
            // Kotlin null and the core null both map to NullValue. The listed core types are
            // matched first; any other core Value falls back to its string literal, and any other
            // object to its toString.
            null, CoreNull -> NullValue
            is ArazzoValue -> value
            is JsonNode -> fromNode(value)
            is JSONObjectValue -> AnythingMapValue(value.jsonObject.mapValues { from(it.value) })
            is JSONArrayValue -> AnythingArrayValue(value.list.map(::from))
            is CoreString -> StringValue(value.string)
            is io.ralraro.core.value.NumberValue -> NumberValue(value.number)
            is io.ralraro.core.value.BooleanValue -> BooleanValue(value.booleanValue)
            is Map<*, *> -> AnythingMapValue(value.entries.associate { it.key.toString() to from(it.value) })
            is Iterable<*> -> AnythingArrayValue(value.map(::from))
            is Number -> NumberValue(value)
            is Boolean -> BooleanValue(value)
            is Value -> StringValue(value.toStringLiteral())
            else -> StringValue(value.toString())
        }
    }
}

/**
 * An object needs both "context" and "selector" to count as a selector, with "type" optional. An
 * object with only "context" is read as a literal map.
 */
private fun JsonNode.isSelectorObject() = isObject && has("context") && has("selector")

@JsonDeserialize(using = ArazzoResolvableValue.Reader::class)
sealed interface ArazzoResolvableValue {
    // The wrapped value is written directly, with no wrapper key.
    data class LiteralOrExpression(@get:JsonValue val value: ArazzoValue) : ArazzoResolvableValue

    // A selector is reduced to the text of its context expression, and the selector itself is
    // dropped.
    fun asArazzoValue(): ArazzoValue = when (this) {
        is LiteralOrExpression -> value
        is ExpressionSelector -> ArazzoValue.StringValue(context.expression)
    }

    fun toValue(): Value = asArazzoValue().toValue()

    class Reader : JsonDeserializer<ArazzoResolvableValue>() {
        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ArazzoResolvableValue {
            val node: JsonNode = p.codec.readTree(p)
            return if (node.isSelectorObject()) ExpressionSelector.fromNode(node) else LiteralOrExpression(ArazzoValue.fromNode(node))
        }
        // An explicit JSON null becomes a literal NullValue.
        override fun getNullValue(ctxt: DeserializationContext): ArazzoResolvableValue = LiteralOrExpression(ArazzoValue.NullValue)
    }
}

// Picks a part of the value the context expression gives, with a JSONPath, XPath or JSON pointer selector.
data class ExpressionSelector(val context: ArazzoExpression, val selector: String, val type: String = "jsonpath") : ArazzoResolvableValue {
    /**
     * "type" is always written, even when it is the default "jsonpath".
     */
    @JsonValue
    fun toJson(): Map<String, String> = mapOf("context" to context.expression, "selector" to selector, "type" to type)

    companion object {
        // A node without "type" gets "jsonpath".
        fun fromNode(node: JsonNode) = ExpressionSelector(
            ArazzoExpression(node.path("context").asText()), node.path("selector").asText(), node.path("type").asText("jsonpath")
        )
    }
}

@JsonDeserialize(using = OutputValue.Reader::class)
sealed interface OutputValue {
    data class Expression(@get:JsonValue val expression: ArazzoExpression) : OutputValue
    data class Selector(@get:JsonValue val selector: ExpressionSelector) : OutputValue

    // Only a plain expression has one; a selector output throws.
    fun asArazzoExpression(): ArazzoExpression = when (this) {
        is Expression -> expression
        is Selector -> throw ContractException("Output selector on ${selector.context} is not a plain expression")
    }

    class Reader : JsonDeserializer<OutputValue>() {
        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): OutputValue {
            val node: JsonNode = p.codec.readTree(p)
            // Any node that is not a selector object is read through asText, so an output of 5
            // becomes the expression text "5".
            return if (node.isSelectorObject()) Selector(ExpressionSelector.fromNode(node)) else Expression(ArazzoExpression(node.asText()))
        }
    }
}

/*
 * Turns the JSON Schema objects of an AsyncAPI document (message payloads and headers) into core
 * patterns. A $ref to components/schemas becomes a named pattern that the specification's resolver
 * holds; any other $ref is followed in place. Keys an object does not declare are allowed unless
 * additionalProperties says otherwise, as in JSON Schema.
 */
package io.ralraro.async.internal.spec

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.pattern.AdditionalProperties
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.AnythingPattern
import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.DictionaryPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.SubSchemaCompositePattern
import io.ralraro.core.utilities.toValue
import io.ralraro.core.value.Value

private val nodeMapper = ObjectMapper()

/**
 * Goes through a plain Java value first (map, list, number, string) and then to a core Value.
 */
fun JsonNode.asValue(): Value = nodeMapper.convertValue(this, Any::class.java).toValue()

internal class SchemaPatterns(private val follow: (JsonNode) -> JsonNode) {
    fun toPattern(schema: JsonNode, typeAlias: String? = null): Pattern {
        val ref = schema.path("\$ref").asText("")
        // Only a direct reference with exactly three slashes is deferred:
        // "#/components/schemas/Order" gives "(Order)", while ".../Order/properties/id" has five
        // slashes and is followed in place.
        if (ref.startsWith("#/components/schemas/") && ref.count { it == '/' } == 3) return DeferredPattern("(${ref.substringAfterLast('/')})")
        // Other references are followed and converted under the same alias.
        if (ref.isNotEmpty()) return toPattern(follow(schema), typeAlias)
        // Boolean schemas and other non-object nodes accept anything.
        if (!schema.isObject) return AnythingPattern
        val types = schema.path("type").let { if (it.isArray) it.map(JsonNode::asText) else listOfNotNull(it.textValue()) }
        // For type ["null","string"] the chosen type is "string". The null part is added back at
        // the end.
        val type = types.firstOrNull { it != "null" }
        // The example is example or else examples[0]; text is kept as is and anything else becomes
        // its JSON text.
        val example = (schema.get("example") ?: schema.path("examples").get(0))?.let { if (it.isTextual) it.asText() else it.toString() }
        // Keyword checks come before type: const, then enum, allOf, oneOf/anyOf. A schema with
        // both const and type is therefore an exact value.
        val pattern: Pattern = when {
            schema.has("const") -> ExactValuePattern(schema["const"].asValue(), typeAlias)
            schema.has("enum") -> AnyPattern(schema["enum"].map { if (it.isNull) NullPattern else ExactValuePattern(it.asValue()) }, typeAlias = typeAlias, example = example)
            schema.has("allOf") -> SubSchemaCompositePattern(schema["allOf"].map { toPattern(it) }, typeAlias)
            // oneOf and anyOf alternatives are merged into one AnyPattern.
            schema.has("oneOf") || schema.has("anyOf") -> AnyPattern((schema.path("oneOf") + schema.path("anyOf")).map { toPattern(it) }, typeAlias = typeAlias)
            // An explicit pattern wins over format. Only the date, date-time and uuid formats are
            // mapped; any other format leaves the string unconstrained.
            type == "string" -> StringPattern(schema.int("minLength"), schema.int("maxLength"), schema.path("pattern").textValue() ?: formats[schema.path("format").asText()], example, typeAlias)
            // A numeric exclusiveMinimum serves as the bound when minimum is absent, and its
            // exclusive flag is set: exclusiveMinimum 0 gives min 0, exclusive. Boolean exclusive
            // keywords are not numbers and set nothing.
            type == "integer" || type == "number" -> NumberPattern(
                (schema.get("minimum") ?: schema.get("exclusiveMinimum")?.takeIf { it.isNumber })?.decimalValue(),
                (schema.get("maximum") ?: schema.get("exclusiveMaximum")?.takeIf { it.isNumber })?.decimalValue(),
                type == "number", example, schema.path("exclusiveMinimum").isNumber, schema.path("exclusiveMaximum").isNumber, typeAlias,
            )
            type == "boolean" -> BooleanPattern(example, typeAlias)
            type == "array" -> ListPattern(schema.get("items")?.let { toPattern(it) } ?: AnythingPattern, typeAlias, schema.int("minItems"), schema.int("maxItems"))
            type == "object" || schema.has("properties") || schema.has("additionalProperties") -> objectPattern(schema, typeAlias)
            // A schema whose only type is null accepts just null.
            type == null && "null" in types -> NullPattern
            else -> AnythingPattern
        }
        // A nullable type wraps the pattern: ["string","null"] gives AnyPattern(StringPattern,
        // NullPattern).
        return if ("null" in types && type != null) AnyPattern(listOf(pattern, NullPattern), typeAlias = typeAlias) else pattern
    }

    private fun objectPattern(schema: JsonNode, typeAlias: String?): Pattern {
        val required = schema.path("required").map(JsonNode::asText).toSet()
        // Required keys stay plain and the rest get a "?" suffix: properties id (required) and
        // note become "id" and "note?".
        val properties = schema.path("properties").properties().associate { (name, property) ->
            (if (name in required) name else "$name?") to toPattern(property)
        }
        val extra = schema.get("additionalProperties")
        // Only an additionalProperties schema with no declared properties becomes a dictionary of
        // that value pattern.
        if (properties.isEmpty() && extra != null && extra.isObject) return DictionaryPattern(valuePattern = toPattern(extra), typeAlias = typeAlias)
        val additional = when {
            // Absent or true means free-form, a schema constrains the extra keys, and false
            // forbids them.
            extra == null || extra.isBoolean && extra.asBoolean() -> AdditionalProperties.FreeForm
            extra.isObject -> AdditionalProperties.PatternConstrained(toPattern(extra))
            else -> AdditionalProperties.NoAdditionalProperties
        }
        return JSONObjectPattern(properties, additional, typeAlias, schema.int("minProperties"), schema.int("maxProperties"))
    }

    // Only integer-valued nodes count: 2.5 or "3" give null, so the bound is left off.
    private fun JsonNode.int(name: String): Int? = get(name)?.takeIf { it.isInt }?.asInt()

    private companion object {
        const val date = "[0-9]{4}-(0[1-9]|1[0-2])-(0[1-9]|[12][0-9]|3[01])"
        val formats = mapOf(
            "date" to date,
            "date-time" to "${date}T([01][0-9]|2[0-3]):[0-5][0-9]:[0-5][0-9](\\.[0-9]+)?(Z|[+-][0-9]{2}:[0-9]{2})",
            "uuid" to "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}",
        )
    }
}

/*
 * Leaf objects of a parsed Arazzo document as Jackson reads and writes them: source descriptions
 * and their kinds, info, parameters, criteria, success and failure actions, request bodies with
 * payload replacements, reusable objects (a reference into components, or an inline value), and
 * the holder of "x-" extensions. The to* functions turn them into the workflow model.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonValue
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.BeanProperty
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import com.fasterxml.jackson.databind.deser.ContextualDeserializer
import io.ralraro.arazzo.internal.expression.PathSegment2
import io.ralraro.arazzo.internal.support.values.ValueUpdater
import io.ralraro.arazzo.internal.workflow.ActionType
import io.ralraro.arazzo.internal.workflow.CriteriaType
import io.ralraro.arazzo.internal.workflow.OnFailureAction
import io.ralraro.arazzo.internal.workflow.Parameter2
import io.ralraro.arazzo.internal.workflow.ParameterLocation
import io.ralraro.arazzo.internal.workflow.SuccessAction
import io.ralraro.arazzo.internal.workflow.SuccessCriterion
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.schemaToPattern
import io.ralraro.core.value.Value
import io.swagger.v3.core.util.Json
import io.swagger.v3.oas.models.media.Schema

enum class SourceDescriptionType {
    @JsonProperty("openapi") OpenApi, @JsonProperty("asyncapi") AsyncApi, @JsonProperty("protobuf") Protobuf,
    @JsonProperty("graphql") Graphql, @JsonProperty("arazzo") Arazzo
}

@JsonInclude(JsonInclude.Include.NON_NULL)
data class SourceDescriptionObject(val name: String, val url: String, val type: SourceDescriptionType = SourceDescriptionType.OpenApi)

@JsonInclude(JsonInclude.Include.NON_NULL)
data class InfoObject(val title: String, val version: String, val summary: String? = null, val description: String? = null)

interface HasExtensions {
    fun setExtension(key: String, value: JsonNode?)
    fun getExtensions(): Map<String, JsonNode>
}

// Keys a document object does not declare, kept in reading order so they are written back.
class Extensions(private val values: MutableMap<String, JsonNode> = linkedMapOf()) {
    fun setExtension(key: String, value: JsonNode?) {
        if (value != null) values[key] = value
    }

    fun getExtensions(): Map<String, JsonNode> = values

    override fun equals(other: Any?) = other is Extensions && other.values == values
    override fun hashCode() = values.hashCode()
}

@JsonInclude(JsonInclude.Include.NON_NULL)
data class ParameterObject(
    val name: String,
    @get:JsonProperty("in") @param:JsonProperty("in") val `in`: String? = null,
    val value: ArazzoResolvableValue = ArazzoResolvableValue.LiteralOrExpression(ArazzoValue.NullValue),
    val valueMode: String? = null,
) {
    // The parameter's own "in" wins over the location given for its kind of step.
    fun toParameter(defaultLocation: String): Parameter2 {
        val location = `in` ?: defaultLocation
        val kind = ParameterLocation.entries.firstOrNull { it.name.equals(location, ignoreCase = true) }
            ?: throw ContractException("Unknown parameter location '$location'", name)
        return Parameter2(name, kind, value)
    }
}

@JsonInclude(JsonInclude.Include.NON_NULL)
data class CriterionObject(val condition: String, val context: String? = null, val type: CriteriaType? = null) {
    fun toSuccessCriterion() = SuccessCriterion(condition, type ?: CriteriaType.SIMPLE, context)

    companion object {
        fun from(criterion: SuccessCriterion) = CriterionObject(criterion.condition, criterion.context, criterion.type.takeIf { it != CriteriaType.SIMPLE })
    }
}

@JsonInclude(JsonInclude.Include.NON_NULL)
data class SuccessActionObject(
    val name: String, val type: ActionType, val stepId: String? = null, val workflowId: String? = null,
    val criteria: List<CriterionObject>? = null,
) {
    fun toAction() = SuccessAction(name, type, stepId, workflowId, criteria.orEmpty().map { it.toSuccessCriterion() })

    companion object {
        fun from(action: SuccessAction) =
            SuccessActionObject(action.name, action.type, action.stepId, action.workflowId, action.criteria.map(CriterionObject::from).ifEmpty { null })
    }
}

@JsonInclude(JsonInclude.Include.NON_NULL)
data class FailureActionObject(
    val name: String, val type: ActionType, val stepId: String? = null, val workflowId: String? = null,
    val retryAfter: Double? = null, val retryLimit: Int? = null, val criteria: List<CriterionObject>? = null,
) {
    fun toAction() = OnFailureAction(
        name, type, stepId, workflowId, retryAfter ?: 0.0, retryLimit ?: 1, criteria.orEmpty().map { it.toSuccessCriterion() }
    )

    companion object {
        fun from(action: OnFailureAction) = FailureActionObject(
            action.name, action.type, action.stepId, action.workflowId,
            action.retryAfterSeconds.takeIf { action.type == ActionType.RETRY }, action.retryCount.takeIf { action.type == ActionType.RETRY },
            action.criteria.map(CriterionObject::from).ifEmpty { null },
        )
    }
}

// Sets the value at the JSON pointer or XPath target of a request payload.
data class ReplacementElement(val target: String, val value: ArazzoResolvableValue)

@JsonInclude(JsonInclude.Include.NON_NULL)
data class RequestBodyObject(
    val contentType: String? = null,
    val payload: ArazzoValue? = null,
    val replacements: List<ReplacementElement>? = null,
) {
    // The payload with each replacement written at its JSON pointer target; null without a payload.
    fun resolvePayload(): Value? = payload?.toValue()?.let { applyReplacements(it, replacements.orEmpty()) }
}

// Writes each replacement's value at its JSON pointer ("/items/0/id") inside the payload.
internal fun applyReplacements(payload: Value, replacements: List<ReplacementElement>): Value =
    replacements.fold(payload) { current, replacement ->
        val path = PathSegment2.PathParser.parse("#" + replacement.target.removePrefix("#"))
            .mapIndexed { i, segment -> segment.render(first = i == 0) }.joinToString("")
        if (path.isEmpty()) replacement.value.toValue() else ValueUpdater().update(current, path, replacement.value.toValue())
    }

// A reusable object: "reference" points into components ($components.<kind>.<name>), else the object is inline.
@JsonDeserialize(using = RefOrValue.Reader::class)
sealed interface RefOrValue<T> {
    // The inline object, or the one the reference names in the document's components; a referenced
    // parameter takes the reference's value when it gives one.
    @Suppress("UNCHECKED_CAST")
    fun resolveIn(components: ComponentsObject?): T = when (this) {
        is Reference -> resolve(components ?: ComponentsObject()) as T
        is Value -> value
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    data class Reference<T>(val reference: String, @get:JsonProperty("value") val override: JsonNode? = null) : RefOrValue<T> {
        fun resolve(components: ComponentsObject): Any {
            val (kind, name) = Regex("""^\${'$'}components\.([^.]+)\.(.+)$""").matchEntire(reference)?.destructured
                ?: throw ContractException("Invalid reference '$reference'")
            val found = when (kind) {
                "parameters" -> components.parameters?.get(name)?.let { parameter ->
                    override?.let { parameter.copy(value = Json.mapper().treeToValue(it, ArazzoResolvableValue::class.java)) } ?: parameter
                }
                "successActions" -> components.successActions?.get(name)
                "failureActions" -> components.failureActions?.get(name)
                else -> null
            }
            return found ?: throw ContractException("Could not resolve reference $reference")
        }
    }

    data class Value<T>(@get:JsonValue val value: T) : RefOrValue<T>

    class Reader(private val type: JavaType? = null) : JsonDeserializer<RefOrValue<*>>(), ContextualDeserializer {
        override fun createContextual(ctxt: DeserializationContext, property: BeanProperty?): JsonDeserializer<*> =
            Reader((ctxt.contextualType ?: property?.type)?.containedType(0))

        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): RefOrValue<*> {
            val node: JsonNode = p.codec.readTree(p)
            if (node.has("reference")) return Reference<Any>(node.path("reference").asText(), node.get("value"))
            val valueType = type ?: throw ContractException("Cannot read a reusable object of unknown type")
            return Value<Any>(ctxt.readTreeAsValue(node, valueType))
        }
    }

    companion object {
        operator fun <T> invoke(value: T): RefOrValue<T> = Value(value)
    }
}

// Reusable parts of a document: input schemas, parameters and actions that steps point at by reference.
@JsonInclude(JsonInclude.Include.NON_NULL)
data class ComponentsObject(
    @JsonSerialize(contentUsing = SchemaWriter::class) @JsonDeserialize(contentUsing = SchemaReader::class)
    val inputs: Map<String, Schema<*>>? = null,
    val parameters: Map<String, ParameterObject>? = null,
    val successActions: Map<String, SuccessActionObject>? = null,
    val failureActions: Map<String, FailureActionObject>? = null,
) {
    // Each input schema as the named pattern "(Name)" that a "$ref: #/components/inputs/Name" stands for.
    fun inputToRalraroPattern(): Map<String, Pattern> =
        inputs.orEmpty().map { (name, schema) -> "($name)" to schemaToPattern(schema, "($name)") }.toMap()
}

// JSON schemas are read and written by swagger's own mapper, which knows the schema model.
class SchemaWriter : JsonSerializer<Schema<*>>() {
    override fun serialize(value: Schema<*>, gen: JsonGenerator, serializers: SerializerProvider) =
        gen.writeTree(Json.mapper().valueToTree<JsonNode>(value))
}

class SchemaReader : JsonDeserializer<Schema<*>>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): Schema<*> =
        Json.mapper().treeToValue(p.codec.readTree<JsonNode>(p), Schema::class.java)
}

/*
 * Steps that call an operation of an API description, named by operationId (optionally
 * "$sourceDescriptions.<name>.<operationId>") or by operationPath ("{$sourceDescriptions.<name>.url}#<JSON pointer>").
 * An OpenAPI step sends an HTTP request; an AsyncAPI step sends or receives a message on a channel.
 */
package io.ralraro.arazzo.internal.parser.models.step

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.parser.models.CriterionObject
import io.ralraro.arazzo.internal.parser.models.Extensions
import io.ralraro.arazzo.internal.parser.models.FailureActionObject
import io.ralraro.arazzo.internal.parser.models.OutputValue
import io.ralraro.arazzo.internal.parser.models.ParameterObject
import io.ralraro.arazzo.internal.parser.models.RefOrValue
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
import io.ralraro.arazzo.internal.parser.models.SuccessActionObject
import io.ralraro.arazzo.internal.workflow.ApiBuilder
import io.ralraro.core.pattern.ContractException

/**
 * Group 1 is the source name, which has no dots; group 2 is the rest. For example,
 * "$sourceDescriptions.pets.getPet" gives "pets" and "getPet", and "$sourceDescriptions.a.b.c"
 * gives "a" and "b.c".
 */
private val sourceOperationId = Regex("""^\${'$'}sourceDescriptions\.([^.]+)\.(.+)$""")
/**
 * Each brace is optional on its own, and the name stops at "." or "}". For example,
 * "{$sourceDescriptions.pets.url}#/paths/~1pets/get" gives "pets" and "/paths/~1pets/get".
 */
private val sourceOperationPath = Regex("""^\{?\${'$'}sourceDescriptions\.([^.}]+)\.url}?#(.*)$""")

interface ApiStepObject : StepObject {
    val operationId: String?
    val operationPath: String?

    // The operation id without its source description prefix.
    fun resolveOperationId(): String? = operationId?.let { sourceOperationId.matchEntire(it)?.groupValues?.get(2) ?: it }

    // The JSON pointer of the operation inside its source description.
    fun resolvePath(): String? = operationPath?.let { sourceOperationPath.matchEntire(it)?.groupValues?.get(2) ?: it }

    // operationPath is checked whenever operationId gives no name, so a plain operationId such as
    // "getPet" still lets a prefixed operationPath name the source.
    override fun resolveSourceApiName(): String? =
        operationId?.let { sourceOperationId.matchEntire(it)?.groupValues?.get(1) }
            ?: operationPath?.let { sourceOperationPath.matchEntire(it)?.groupValues?.get(1) }

    // The source description the step names, else the only one of the step's kind.
    fun resolveApiData(arazzo: ArazzoObject, apiDefinitions: List<ApiBuilder<*, *>>): ApiBuilder<*, *> {
        val name = resolveSourceApiName()
        if (name != null) {
            // A named source is taken as the first builder with that apiName, and forStep fits it
            // to this step. A name that no builder has throws.
            return apiDefinitions.firstOrNull { it.apiName == name }?.forStep(this)
                ?: throw ContractException("Step $stepId names source description '$name', which ${arazzo.info?.title ?: "the document"} does not declare")
        }
        // With no name, exactly one builder must accept the step. For example, two OpenAPI sources
        // that both accept it throw an error that lists both names.
        val candidates = apiDefinitions.filter { it.accepts(this) }
        return candidates.singleOrNull()?.forStep(this)
            ?: throw ContractException(
                if (candidates.isEmpty()) "No source description fits step $stepId"
                else "Step $stepId must name one of the source descriptions ${candidates.joinToString { it.apiName }}"
            )
    }
}

/**
 * JsonDeserializer.None makes Jackson bind the fields itself, even where a supertype names a
 * deserializer.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonDeserialize(using = JsonDeserializer.None::class)
data class OpenApiStepObject(
    override val stepId: String,
    override val description: String? = null,
    override val operationId: String? = null,
    override val operationPath: String? = null,
    override val parameters: List<RefOrValue<ParameterObject>>? = null,
    val requestBody: RequestBodyObject? = null,
    override val successCriteria: List<CriterionObject>? = null,
    override val onSuccess: List<RefOrValue<SuccessActionObject>>? = null,
    override val onFailure: List<RefOrValue<FailureActionObject>>? = null,
    override val outputs: Map<String, OutputValue>? = null,
    override val timeout: Long? = null,
    override val dependsOn: List<String>? = null,
    @JsonIgnore private val extensions: Extensions = Extensions(),
) : ApiStepObject {
    /**
     * Keys that are not declared fields, such as "x-" extensions, are stored here while reading; a
     * null value is dropped.
     */
    @JsonAnySetter
    override fun setExtension(key: String, value: JsonNode?) = extensions.setExtension(key, value)

    /**
     * The stored keys are written back as top-level keys of the step. The extensions field itself
     * is ignored, so it is never written as a property.
     */
    @JsonAnyGetter
    override fun getExtensions(): Map<String, JsonNode> = extensions.getExtensions()
}

/**
 * This step differs from an OpenAPI step by its required action and an optional correlationId. It
 * reads and writes extensions in the same way.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonDeserialize(using = JsonDeserializer.None::class)
data class AsyncApiStepObject(
    override val stepId: String,
    val action: StepObjectAction,
    override val description: String? = null,
    override val operationId: String? = null,
    override val operationPath: String? = null,
    val correlationId: ArazzoValue? = null,
    override val parameters: List<RefOrValue<ParameterObject>>? = null,
    val requestBody: RequestBodyObject? = null,
    override val successCriteria: List<CriterionObject>? = null,
    override val onSuccess: List<RefOrValue<SuccessActionObject>>? = null,
    override val onFailure: List<RefOrValue<FailureActionObject>>? = null,
    override val outputs: Map<String, OutputValue>? = null,
    override val timeout: Long? = null,
    override val dependsOn: List<String>? = null,
    @JsonIgnore private val extensions: Extensions = Extensions(),
) : ApiStepObject {
    @JsonAnySetter
    override fun setExtension(key: String, value: JsonNode?) = extensions.setExtension(key, value)

    @JsonAnyGetter
    override fun getExtensions(): Map<String, JsonNode> = extensions.getExtensions()
}

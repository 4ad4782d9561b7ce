/*
 * A step that sends a GraphQL operation to a GraphQL source description. It names its source like
 * an operation step does ("$sourceDescriptions.<name>.<root field>" as operationId), or leaves it
 * out when the document has a single GraphQL source.
 */
package io.ralraro.arazzo.internal.parser.models.step

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import io.ralraro.arazzo.internal.parser.models.CriterionObject
import io.ralraro.arazzo.internal.parser.models.Extensions
import io.ralraro.arazzo.internal.parser.models.FailureActionObject
import io.ralraro.arazzo.internal.parser.models.OutputValue
import io.ralraro.arazzo.internal.parser.models.ParameterObject
import io.ralraro.arazzo.internal.parser.models.RefOrValue
import io.ralraro.arazzo.internal.parser.models.SuccessActionObject
import io.ralraro.arazzo.internal.parser.models.step.graphql.GraphQLOperationObject

/**
 * Null fields are left out when the step is written back out. JsonDeserializer.None stops the
 * class from using StepObject.Reader, which it would otherwise take from its supertype.
 * StepObject.Reader hands the tree back to Jackson as GraphQLStepObject, so without None it would
 * call itself without end.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonDeserialize(using = JsonDeserializer.None::class)
data class GraphQLStepObject(
    override val stepId: String,
    val graphqlOperation: GraphQLOperationObject,
    override val description: String? = null,
    override val operationId: String? = null,
    override val operationPath: String? = null,
    override val parameters: List<RefOrValue<ParameterObject>>? = null,
    override val successCriteria: List<CriterionObject>? = null,
    override val onSuccess: List<RefOrValue<SuccessActionObject>>? = null,
    override val onFailure: List<RefOrValue<FailureActionObject>>? = null,
    override val outputs: Map<String, OutputValue>? = null,
    override val timeout: Long? = null,
    override val dependsOn: List<String>? = null,
    @JsonIgnore private val extensions: Extensions = Extensions(),
) : ApiStepObject {
    /**
     * Jackson passes every JSON property that matches no constructor parameter to this method. The
     * key and its node go to the private extensions holder. That holder is part of the data
     * class's equals and copy.
     */
    @JsonAnySetter
    override fun setExtension(key: String, value: JsonNode?) = extensions.setExtension(key, value)

    /**
     * Jackson writes the map's entries flat beside the declared fields, so extensions keep their
     * place as plain keys when the step is written back out.
     */
    @JsonAnyGetter
    override fun getExtensions(): Map<String, JsonNode> = extensions.getExtensions()
}

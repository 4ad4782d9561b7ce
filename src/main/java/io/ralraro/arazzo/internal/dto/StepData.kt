/*
 * Defines the polymorphic step record shared by five flow kinds. On write, Jackson adds a "kind"
 * property naming the subtype, and on read it uses that property to choose the concrete class.
 * Each subtype narrows stepData to its own step object type.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import io.ralraro.arazzo.internal.parser.models.step.StepObject

/**
 * A "kind" value not listed here cannot be read back, and each subtype's JsonTypeName must equal
 * its name here.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "kind")
@JsonSubTypes(JsonSubTypes.Type(value = OpenApiFlowStepData::class, name = "openapi"),
    JsonSubTypes.Type(value = AsyncApiFlowStepData::class, name = "asyncapi"),
    JsonSubTypes.Type(value = RpcFlowStepData::class, name = "rpc"),
    JsonSubTypes.Type(value = GraphQLFlowStepData::class, name = "graphql"),
    JsonSubTypes.Type(value = WorkflowFlowStepData::class, name = "workflow"))
sealed interface StepData {
    @get:JsonProperty("data")
    val stepData: StepObject

    @get:JsonProperty("specificationFile")
    val specificationFile: String

    /**
     * Nullable; the rpc and workflow subtypes default it to null when it is not given.
     */
    @get:JsonProperty("parent")
    val parent: String?
}

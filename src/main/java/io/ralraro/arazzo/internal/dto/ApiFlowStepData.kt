/*
 * The API-backed StepData kinds: an OpenAPI, AsyncAPI or GraphQL step with the file of its API
 * specification and its parent (required here, unlike the rpc and workflow kinds).
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeName
import io.ralraro.arazzo.internal.parser.models.step.AsyncApiStepObject
import io.ralraro.arazzo.internal.parser.models.step.OpenApiStepObject
import io.ralraro.arazzo.internal.parser.models.step.StepObject

@JsonTypeName("openapi")
data class OpenApiFlowStepData(
    @field:JsonProperty("data") override val stepData: OpenApiStepObject,
    @field:JsonProperty("specificationFile") override val specificationFile: String,
    @field:JsonProperty("parent") override val parent: String?,
) : StepData

@JsonTypeName("asyncapi")
data class AsyncApiFlowStepData(
    @field:JsonProperty("data") override val stepData: AsyncApiStepObject,
    @field:JsonProperty("specificationFile") override val specificationFile: String,
    @field:JsonProperty("parent") override val parent: String?,
) : StepData

@JsonTypeName("graphql")
data class GraphQLFlowStepData(
    @field:JsonProperty("data") override val stepData: StepObject,
    @field:JsonProperty("specificationFile") override val specificationFile: String,
    @field:JsonProperty("parent") override val parent: String?,
) : StepData

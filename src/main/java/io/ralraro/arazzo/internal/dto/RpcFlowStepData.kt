/*
 * Holds one RPC step for JSON mapping; Jackson picks this class when the shared "kind" property is
 * "rpc", and it adds fullMethodName to the common StepData fields.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeName
import io.ralraro.arazzo.internal.parser.models.step.RpcStepObject

/**
 * This name must match the "rpc" entry in StepData's JsonSubTypes, or the type id will not line
 * up.
 */
@JsonTypeName("rpc")
data class RpcFlowStepData(
    @field:JsonProperty("data")
    override val stepData: RpcStepObject,

    @field:JsonProperty("fullMethodName")
    val fullMethodName: String,

    @field:JsonProperty("specificationFile")
    override val specificationFile: String,

    @field:JsonProperty("parent")
    override val parent: String? = null
) : StepData

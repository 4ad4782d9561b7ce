/*
 * Steps that call a method of a Protobuf source description. rpcMethod names it as
 * "<package>.<Service>/<Method>" (or "$sourceDescriptions.<name>.<package>.<Service>/<Method>");
 * rpcProtocol says how it is called. Only gRPC steps are read into a step model (GrpcStepObject).
 */
package io.ralraro.arazzo.internal.parser.models.step

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonValue
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import io.ralraro.arazzo.internal.parser.models.CriterionObject
import io.ralraro.arazzo.internal.parser.models.Extensions
import io.ralraro.arazzo.internal.parser.models.FailureActionObject
import io.ralraro.arazzo.internal.parser.models.OutputValue
import io.ralraro.arazzo.internal.parser.models.ParameterObject
import io.ralraro.arazzo.internal.parser.models.RefOrValue
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
import io.ralraro.arazzo.internal.parser.models.SuccessActionObject
import io.ralraro.arazzo.internal.parser.models.step.rpc.RpcRequestBody
import io.ralraro.arazzo.internal.parser.models.step.rpc.grpc.GrpcStreamingRequestBodyObject
import io.ralraro.core.pattern.ContractException

/**
 * Each protocol is written and read as its lowercase string.
 */
enum class RpcProtocol(val value: String) {
    /**
     * Values are matched exactly, so "GRPC" is rejected, whereas StepObjectAction ignores case.
     */
    GRPC("grpc"), TWIRP("twirp");

    @JsonValue
    fun toValue(): String = value

    companion object {
        /**
         * JvmStatic turns the factory into a static method that Jackson can find as a creator. Any
         * other string fails with a ContractException that quotes it.
         */
        @JvmStatic
        @JsonCreator
        fun fromValue(value: String): RpcProtocol =
            entries.firstOrNull { it.value == value } ?: throw ContractException("Unknown rpcProtocol '$value'")
    }
}

/**
 * The raw string `\${'$'}` gives a literal "$". Group 1 is the source name, which holds no dots,
 * and group 2 is everything after it. For example, "$sourceDescriptions.shop.v1.Orders/Create"
 * gives group 1 "shop" and group 2 "v1.Orders/Create".
 */
private val sourceRpcMethod = Regex("""^\${'$'}sourceDescriptions\.([^.]+)\.(.+)$""")

/**
 * RPC steps name their method through rpcMethod, so the inherited operationId and operationPath
 * are always null here.
 */
interface RpcStepObject : ApiStepObject {
    val rpcProtocol: RpcProtocol
    val rpcMethod: String
    val requestBody: RpcRequestBody<*, *>?

    override val operationId: String? get() = null
    override val operationPath: String? get() = null

    // Returns null when rpcMethod has no "$sourceDescriptions." prefix, for example a bare
    // "pkg.Service/Method".
    override fun resolveSourceApiName(): String? = sourceRpcMethod.matchEntire(rpcMethod)?.groupValues?.get(1)
}

/**
 * StepObject.Reader picks this class whenever "rpcMethod" is present, so a step whose rpcProtocol
 * is "twirp" is still read into this model. GRPC is used only when rpcProtocol is absent.
 * JsonDeserializer.None keeps Jackson from calling StepObject.Reader again.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonDeserialize(using = JsonDeserializer.None::class)
data class GrpcStepObject(
    override val stepId: String,
    override val rpcMethod: String,
    override val rpcProtocol: RpcProtocol = RpcProtocol.GRPC,
    override val description: String? = null,
    @JsonDeserialize(using = RpcRequestBody.GrpcReader::class)
    override val requestBody: RpcRequestBody<RequestBodyObject, GrpcStreamingRequestBodyObject>? = null,
    override val parameters: List<RefOrValue<ParameterObject>>? = null,
    override val successCriteria: List<CriterionObject>? = null,
    override val onSuccess: List<RefOrValue<SuccessActionObject>>? = null,
    override val onFailure: List<RefOrValue<FailureActionObject>>? = null,
    override val outputs: Map<String, OutputValue>? = null,
    override val timeout: Long? = null,
    override val dependsOn: List<String>? = null,
    @JsonIgnore private val extensions: Extensions = Extensions(),
) : RpcStepObject {
    // The method without its source description prefix.
    fun resolveRpcMethod(): String = sourceRpcMethod.matchEntire(rpcMethod)?.groupValues?.get(2) ?: rpcMethod

    /**
     * Unmatched JSON properties are kept in the private extensions holder, as in
     * GraphQLStepObject.
     */
    @JsonAnySetter
    override fun setExtension(key: String, value: JsonNode?) = extensions.setExtension(key, value)

    /**
     * The stored extensions are written flat beside the declared fields.
     */
    @JsonAnyGetter
    override fun getExtensions(): Map<String, JsonNode> = extensions.getExtensions()
}

/*
 * A Protobuf source description, called over gRPC. A step names its method as
 * "<package>.<Service>/<Method>"; forStep binds the API to that method, and protoReference splits
 * it into service and method. gRPC is not available in this build, so createClient fails with
 * that message.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.parser.models.step.ApiStepObject
import io.ralraro.arazzo.internal.parser.models.step.GrpcStepObject
import io.ralraro.arazzo.internal.parser.models.step.RpcStepObject
import io.ralraro.core.pattern.ContractException
import io.ralraro.grpc.internal.client.GrpcClient
import java.io.File

data class ProtoReference(private val service: String, private val method: String) {
    fun serviceName(): String = service
    fun methodName(): String = method
}

class RpcApiData(
    apiName: String,
    specPath: String,
    settings: ArazzoSettings,
    private val rpcMethod: String? = null,
) : ApiBuilder<File, ProtoReference>(apiName, specPath, settings) {
    override fun readSpec(): File = File(specPath).also {
        if (!it.isFile) throw ContractException("Protobuf source description '$apiName' ($specPath) does not exist")
    }

    override fun accepts(step: ApiStepObject): Boolean = step is RpcStepObject

    override fun forStep(step: ApiStepObject): RpcApiData =
        (step as? GrpcStepObject)?.let { RpcApiData(apiName, specPath, settings, it.resolveRpcMethod()) } ?: this

    fun protoReference(): ProtoReference {
        val method = rpcMethod ?: throw ContractException("No rpcMethod given for source description '$apiName'")
        val service = method.substringBefore('/', "")
        val name = method.substringAfter('/', "")
        if (service.isEmpty() || name.isEmpty()) throw ContractException("rpcMethod '$method' must be written as <package>.<Service>/<Method>")
        return ProtoReference(service, name)
    }

    fun createClient(step: GrpcStep): GrpcClient {
        val reference = protoReference()
        return GrpcClient.connect(loadSpec().path, settings.baseUrls[apiName], reference.serviceName(), reference.methodName())
    }
}

/* Stand-in for the outside gRPC engine (io.ralraro.grpc.internal.client), which is not part of this build: written from
 * this project's callers, called members only. A client for one method of a .proto contract: the method's streaming
 * shape, the contract's patterns (dh: the response side) and the unary call. No client can be made here: connect fails with
 * GRPC_NOT_AVAILABLE. */
package io.ralraro.grpc.internal.client

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.Pattern
import io.ralraro.grpc.internal.GRPC_NOT_AVAILABLE
import io.ralraro.grpc.internal.response.GrpcResponse
import io.ralraro.grpc.internal.response.GrpcResponse2

interface GrpcMethodDescriptor {
    val isClientStreaming: Boolean
    val isServerStreaming: Boolean
}

interface GrpcContract {
    fun resolver(): Resolver
}

/** The method's message schema: the response side, the request message's pattern and the resolver of the contract's messages. */
interface GrpcResponseContract : GrpcResponse2 {
    fun bf(): Resolver
    fun requestPattern(): Pattern
}

interface GrpcClient {
    fun descriptor(): GrpcMethodDescriptor
    fun dh(): GrpcResponseContract
    fun contract(): GrpcContract
    fun call(service: String, method: String, timeoutMs: Long?, requestData: String): GrpcResponse

    companion object {
        fun connect(protoFile: String, baseUrl: String?, service: String, method: String): GrpcClient =
            throw ContractException(GRPC_NOT_AVAILABLE)
    }
}

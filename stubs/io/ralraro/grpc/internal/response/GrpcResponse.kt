/* Stand-in for the outside gRPC engine (io.ralraro.grpc.internal.response), which is not part of this build: written
 * from this project's callers, called members only. The answer to a gRPC call (GrpcResponse: how it matched, its
 * status and JSON body) and the response side of a gRPC method's contract (GrpcResponse2: the body's pattern). */
package io.ralraro.grpc.internal.response

import io.ralraro.core.Result
import io.ralraro.core.pattern.Pattern
import io.ralraro.grpc.core.status.GrpcStatus

interface GrpcResponse {
    fun result(): Result
    fun status(): GrpcStatus
    fun body(): String
}

interface GrpcResponse2 {
    fun bodyPattern(): Pattern
}

/* Stand-in for the outside gRPC engine (io.ralraro.grpc.core.status), which is not part of this build: written from
 * this project's callers, called members only. The status a gRPC call ends with: a code (0 is OK), a message and its
 * details. */
package io.ralraro.grpc.core.status

import io.ralraro.core.value.Value

class GrpcStatus(val code: Int, val message: String = "", val details: List<Value> = emptyList()) {
    fun code(): Int = code
}

/* Stand-in for the outside gRPC engine (io.ralraro.grpc.stub.listener), which is not part of this build: written from
 * this project's callers, called members only. What a gRPC mock reports for one call it answered: the scenario (RPC
 * method and the example it came from), the request and response bodies as JSON, the status, how the request matched
 * and how long the call took. Only a gRPC engine makes these; none does here. */
package io.ralraro.grpc.stub.listener

import io.ralraro.core.Result
import io.ralraro.grpc.core.status.GrpcStatus
import io.ralraro.reporter.model.TestResult

interface ActionResult {
    val duration: Long
    val result: TestResult

    fun scenario(): Scenario
    fun requestBody(): String?
    fun responseBody(): String?
    fun status(): GrpcStatus
    fun matchResult(): Result

    interface Scenario {
        fun methodName(): String
        fun source(): Source
    }

    interface Source {
        fun stub(): Stub
    }

    interface Stub {
        fun example(): Example?
    }

    interface Example {
        fun name(): String?
    }
}

/* Stand-in for the outside gRPC engine (io.ralraro.grpc.api), which is not part of this build: written from this
 * project's callers, called members only. Hears each call a gRPC mock answers. */
package io.ralraro.grpc.api

import io.ralraro.grpc.stub.listener.ActionResult

interface GrpcMockListener {
    fun onExchange(event: ActionResult)
}

/* Stand-in for the outside gRPC engine (io.ralraro.grpc.internal.stub), which is not part of this build: the callers
 * name the gRPC mock's call report under this package too; it is the one in io.ralraro.grpc.stub.listener. */
package io.ralraro.grpc.internal.stub

typealias ActionResult = io.ralraro.grpc.stub.listener.ActionResult

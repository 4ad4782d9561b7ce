/* Stand-in for the outside gRPC engine (io.ralraro.grpc.example), which is not part of this build: an example of a
 * gRPC call kept in its own file. The callers only hold one, so it has no members. */
package io.ralraro.grpc.example

interface ExternalisedExample

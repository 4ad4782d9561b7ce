/*
 * The request body of an RPC step: one message (Single) or, for a client-streaming method, a list
 * of messages (Stream, written as {"messages": [...]}).
 */
package io.ralraro.arazzo.internal.parser.models.step.rpc

import com.fasterxml.jackson.annotation.JsonValue
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
import io.ralraro.arazzo.internal.parser.models.step.rpc.grpc.GrpcStreamingRequestBodyObject

/**
 * With out-variance and Nothing, a Single<RequestBodyObject> counts as an
 * RpcRequestBody<RequestBodyObject, X> for any X, and a Stream works the same way on the other
 * side.
 */
sealed interface RpcRequestBody<out S, out T> {
    /**
     * JsonValue writes a Single as its bare body, without a wrapper.
     */
    data class Single<S>(@get:JsonValue val body: S) : RpcRequestBody<S, Nothing>
    /**
     * A Stream is written as {"messages": [...]}, the shape GrpcReader reads back.
     */
    data class Stream<T>(val messages: List<T>) : RpcRequestBody<Nothing, T>

    class GrpcReader : JsonDeserializer<RpcRequestBody<RequestBodyObject, GrpcStreamingRequestBodyObject>>() {
        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): RpcRequestBody<RequestBodyObject, GrpcStreamingRequestBodyObject> {
            val node: JsonNode = p.codec.readTree(p)
            // Only the presence of a "messages" key decides the case. Any body object that carries
            // that key is read as a stream.
            return if (node.has("messages")) {
                // Each element is read separately as a GrpcStreamingRequestBodyObject, in array
                // order.
                Stream(node.path("messages").map { ctxt.readTreeAsValue(it, GrpcStreamingRequestBodyObject::class.java) })
            } else {
                Single(ctxt.readTreeAsValue(node, RequestBodyObject::class.java))
            }
        }
    }
}

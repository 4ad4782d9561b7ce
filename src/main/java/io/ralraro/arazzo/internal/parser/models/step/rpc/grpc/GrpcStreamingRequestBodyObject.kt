/*
 * One message of a client-streaming gRPC request body: its payload and the replacements written
 * into it.
 */
package io.ralraro.arazzo.internal.parser.models.step.rpc.grpc

import com.fasterxml.jackson.annotation.JsonInclude
import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.parser.models.ReplacementElement

@JsonInclude(JsonInclude.Include.NON_NULL)
data class GrpcStreamingRequestBodyObject(
    val payload: ArazzoValue? = null,
    val replacements: List<ReplacementElement>? = null,
)

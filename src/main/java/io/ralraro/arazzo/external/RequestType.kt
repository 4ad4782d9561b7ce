/*
 * Wraps the payload sent by a workflow step (HTTP request, message, gRPC body or inputs to a
 * nested workflow call) in one sealed type, so any variant can be logged or turned into a JSON
 * object.
 */
package io.ralraro.arazzo.external

import io.ralraro.async.api.MessageValueDTO
import io.ralraro.core.HttpRequest
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

sealed interface RequestType {
    data class Http(val request: HttpRequest) : RequestType
    data class Message(val messageValue: MessageValueDTO) : RequestType
    data class Grpc(val body: Value): RequestType
    data class WorkflowCallInputs(val inputs: JSONObjectValue): RequestType

    /**
     * Empty workflow inputs log as a fixed placeholder instead of an empty object.
     */
    fun toLogString(): String = when (this) {
        is Http -> request.toLogString()
        is Message -> messageValue.toValue().toStringLiteral()
        is Grpc -> toValue().toStringLiteral()
        is WorkflowCallInputs -> inputs.takeIf { it.jsonObject.isNotEmpty() }?.toStringLiteral() ?: "No workflow inputs"
    }

    fun toValue(): JSONObjectValue {
        return when (this) {
            is Http -> request.toJSON()
            is Message -> messageValue.toValue()
            is Grpc -> JSONObjectValue(mapOf("body" to body))
            is WorkflowCallInputs -> inputs
        }
    }
}

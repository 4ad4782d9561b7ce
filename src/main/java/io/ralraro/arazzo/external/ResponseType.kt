/*
 * Wraps the result of a workflow step (HTTP response, message, gRPC reply or outputs of a nested
 * workflow call) in one sealed type. Every protocol is then logged and converted to a JSON object
 * in the same way.
 */
package io.ralraro.arazzo.external

import io.ralraro.async.api.MessageValueDTO
import io.ralraro.core.HttpResponse
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.grpc.core.status.GrpcStatus

sealed interface ResponseType {
    data class Http(val response: HttpResponse) : ResponseType
    data class Message(val messageValue: MessageValueDTO) : ResponseType
    data class Grpc(val body: Value, val status: GrpcStatus) : ResponseType
    data class WorkflowCallOutputs(val outputs: JSONObjectValue) : ResponseType

    fun toLogString(): String = when (this) {
        is Http -> response.toLogString()
        is Message -> messageValue.toValue().toStringLiteral()
        is Grpc -> toValue().toStringLiteral()
        is WorkflowCallOutputs -> outputs.takeIf { it.jsonObject.isNotEmpty() }?.toStringLiteral() ?: "No workflow outputs"
    }

    fun toValue(): JSONObjectValue {
        return when (this) {
            is Http -> response.toJSON()
            is Message -> messageValue.toValue()
            is Grpc -> JSONObjectValue(mapOf("body" to body, "status" to JSONObjectValue(
                mapOf("code" to NumberValue(status.code),
                    "message" to StringValue(status.message),
                    "details" to JSONArrayValue(status.details))
            )))
            is WorkflowCallOutputs -> outputs
        }
    }
}

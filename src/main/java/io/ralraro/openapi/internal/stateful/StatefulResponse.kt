/*
 * Puts a diagnostic text into a generated success response of a stateful mock operation.
 * writeDiagnostic generates the response, asks setValueAtPath for a copy of the body with the
 * diagnostic at the error message pointer, and keeps that copy only if it still matches the
 * response body pattern; otherwise it logs a warning and falls back to the unaltered generated
 * response.
 */
package io.ralraro.openapi.internal.stateful

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.log.logger
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.stub.ResponseDetails
import io.ralraro.stub.generateHttpResponseFrom

/**
 * Writes the diagnostic into the generated success response body at the configured error message path
 * when the updated body still matches the response body pattern. Otherwise logs a warning and returns
 * the generated response unchanged.
 */
internal fun ResolvedResourceOperation.writeDiagnostic(
    request: HttpRequest,
    details: ResponseDetails?,
    diagnostic: String
): HttpResponse? {
    // Any of these four missing yields null, so the caller gets no response at all, unlike the
    // unchanged response returned when writing fails below.
    val pointer = errorMessagePointer ?: return null
    val responseDetails = details ?: return null
    val responseBuilder = responseDetails.successResponse ?: return null
    val scenario = responseBuilder.scenario ?: return null
    val response = responseDetails.generateHttpResponseFrom(request = request, contractBehaviour = true)
    // A null result means the pointer did not lead to an existing string value, so the original
    // body is kept.
    val updatedBody = response.body.setValueAtPath(pointer.iterator(), StringValue(diagnostic))
    if (updatedBody != null) {
        // A missing body pattern counts as a mismatch, because a null match result fails the ==
        // true test.
        val matchesStatusSchema = responseBuilder.responseBodyPattern
            ?.matches(updatedBody, scenario.resolver)
            ?.isSuccess() == true

        if (matchesStatusSchema) return response.copy(body = updatedBody)
    }

    logger.log(
        "WARNING: Stateful mock could not write the diagnostic to errorMessagePath '${properties.errorMessagePath}' " +
            "in the ${response.status} response for '${identity.operationId}'. Diagnostic: $diagnostic"
    )
    return response
}

/**
 * Walks the path one segment at a time and rebuilds only the objects and arrays along it, leaving
 * the receiver untouched. The final target must already be a StringValue; a missing key, a bad or
 * out-of-range index, or a scalar reached before the path ends gives null. Example: path error,
 * message on {"error":{"message":"x"}} returns {"error":{"message":<diagnostic>}}.
 */
private fun Value.setValueAtPath(path: Iterator<String>, replacement: StringValue): Value? {
    if (!path.hasNext()) return replacement.takeIf { this is StringValue }

    val segment = path.next()
    return when (this) {
        is JSONObjectValue -> {
            val child = jsonObject[segment] ?: return null
            child.setValueAtPath(path, replacement)?.let { copy(jsonObject = jsonObject + (segment to it)) }
        }
        is JSONArrayValue -> {
            // A segment that ExpressionResolver cannot turn into an index ends the walk with null.
            val index = ExpressionResolver.toArrayIndex(segment) ?: return null
            val child = list.getOrNull(index) ?: return null
            child.setValueAtPath(path, replacement)?.let {
                copy(list = list.toMutableList().apply { this[index] = it })
            }
        }
        else -> null
    }
}

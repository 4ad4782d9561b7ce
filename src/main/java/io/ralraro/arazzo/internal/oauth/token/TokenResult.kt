/*
 * Models a token call's outcome: Success carries the JSON object response, while every Failure
 * variant exposes a message, covering network errors, endpoint HTTP statuses, unusable responses
 * and configuration problems.
 */
package io.ralraro.arazzo.internal.oauth.token

import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

internal sealed interface TokenResult {
    data class Success(val response: JSONObjectValue) : TokenResult

    sealed interface Failure : TokenResult {
        val message: String

        data class NetworkFailure(
            override val message: String,
            val cause: Throwable,
        ) : Failure

        data class EndpointFailure(
            val statusCode: Int,
            val response: Value?,
        ) : Failure {
            /**
             * The message is derived from the status alone, so EndpointFailure(401, body) reads
             * "OAuth2 token endpoint returned HTTP 401", and the response may be null.
             */
            override val message: String
                get() = "OAuth2 token endpoint returned HTTP $statusCode"
        }

        data class InvalidResponse(
            override val message: String,
        ) : Failure

        data class ConfigurationFailure(
            override val message: String,
        ) : Failure
    }
}

/*
 * How an OAuth2 client proves itself to the token endpoint (the token_endpoint_auth_method names):
 * with its secret in the Authorization header or the form, with a JWT assertion signed by its
 * private key, or not at all (a public client). Also where a client secret comes from.
 */
package io.ralraro.arazzo.internal.oauth

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

enum class ClientAuthMethod(@get:JsonValue val value: String) {
    CLIENT_SECRET_BASIC("client_secret_basic"),
    CLIENT_SECRET_POST("client_secret_post"),
    PRIVATE_KEY_JWT("private_key_jwt"),
    NONE("none");

    fun requiresClientSecret(): Boolean = this == CLIENT_SECRET_BASIC || this == CLIENT_SECRET_POST

    fun requiresPrivateKey(): Boolean = this == PRIVATE_KEY_JWT

    // The client assertion of PRIVATE_KEY_JWT is signed, so it needs an algorithm.
    fun requiresSigningAlgorithm(): Boolean = this == PRIVATE_KEY_JWT

    companion object {
        @JvmStatic
        @JsonCreator
        fun fromValue(value: String): ClientAuthMethod = entries.firstOrNull { it.value == value }
            ?: throw IllegalArgumentException("Unsupported OAuth2 client authentication method '$value'")
    }
}

typealias ClientAuthenticationMethod = ClientAuthMethod

// A secret is never written in the settings; they name where it is read from at run time: the
// settings give the name of the environment variable that holds it.
@JsonDeserialize(`as` = SecretValueSource.EnvSecretValueSource::class)
sealed interface SecretValueSource {
    data class EnvSecretValueSource @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(@get:JsonValue val name: String) : SecretValueSource
}

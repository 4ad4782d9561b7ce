/*
 * Lists the JWS algorithms accepted for signing client assertions, maps them to and from their
 * JSON strings, and tells which key family each needs.
 */
package io.ralraro.arazzo.internal.oauth

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

enum class ClientAssertionSigningAlgorithm(@get:JsonValue val value: String) {
    RS256("RS256"),
    RS384("RS384"),
    RS512("RS512"),
    PS256("PS256"),
    PS384("PS384"),
    PS512("PS512"),
    ES256("ES256"),
    ES384("ES384"),
    ES512("ES512");

    /**
     * The three ES variants give "EC" and every RS or PS variant gives "RSA", so PS384 needs an
     * RSA key.
     */
    val keyType: String
        get() = if (this in setOf(ES256, ES384, ES512)) "EC" else "RSA"

    companion object {
        /**
         * Unknown or differently cased names throw IllegalArgumentException rather than returning
         * null.
         */
        @JvmStatic
        @JsonCreator
        fun fromValue(value: String): ClientAssertionSigningAlgorithm =
            entries.firstOrNull { it.value == value }
                ?: throw IllegalArgumentException("Unsupported OAuth2 client assertion signing algorithm '$value'")
    }
}

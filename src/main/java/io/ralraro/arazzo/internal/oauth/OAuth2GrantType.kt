/*
 * Maps OAuth2 grant types to their wire strings, which Jackson writes through value and reads back
 * through fromValue.
 */
package io.ralraro.arazzo.internal.oauth

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

enum class OAuth2GrantType(@get:JsonValue val value: String) {
    CLIENT_CREDENTIALS("client_credentials"),
    PASSWORD("password"),
    JWT_BEARER("urn:ietf:params:oauth:grant-type:jwt-bearer");

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Password" throws IllegalArgumentException
         * instead of resolving to PASSWORD.
         */
        @JvmStatic
        @JsonCreator
        fun fromValue(value: String): OAuth2GrantType = entries.firstOrNull { it.value == value }
            ?: throw IllegalArgumentException("Unsupported OAuth2 grant type '$value'")
    }
}

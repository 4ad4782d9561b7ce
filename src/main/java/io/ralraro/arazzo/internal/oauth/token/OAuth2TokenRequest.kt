/*
 * Holds the inputs for one OAuth2 token call: the endpoint, client credentials or assertion,
 * scopes, grant parameters and how the client authenticates.
 */
package io.ralraro.arazzo.internal.oauth.token

import io.ralraro.arazzo.internal.oauth.ClientAuthMethod

internal data class OAuth2TokenRequest(
    val tokenUrl: String,
    val clientId: String?,
    val clientSecret: String?,
    val clientAssertion: String? = null,
    val scopes: List<String> = emptyList(),
    val grantParameters: GrantParameter,
    val clientAuthentication: ClientAuthMethod,
    val clientAssertionAudience: String? = null,
) {
    val scopeString: String?
        get() = joinScopes(scopes)

    companion object {
        // Blank scopes are dropped, and an empty result becomes null, so ["read", " ", "write"]
        // gives "read write" and an empty list gives null.
        fun joinScopes(scopes: List<String>): String? {
            val joined = scopes
                .filter { it.isNotBlank() }
                .joinToString(" ")
            return joined.ifEmpty { null }
        }
    }
}

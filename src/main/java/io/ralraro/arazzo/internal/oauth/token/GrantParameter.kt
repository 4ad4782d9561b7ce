/* The grant-specific form fields of a token request. */
package io.ralraro.arazzo.internal.oauth.token

/**
 * Each variant supplies grant_type and its own fields. TokenClient copies them into a mutable map
 * before adding scope and client-authentication fields.
 */
internal sealed interface GrantParameter {
    fun formFields(): Map<String, String>

    data object ClientCredentials : GrantParameter {
        override fun formFields() = mapOf("grant_type" to "client_credentials")
    }

    /**
     * The username and password are sent as plain form fields in the request body.
     */
    data class Password(val username: String, val password: String) : GrantParameter {
        override fun formFields() = mapOf("grant_type" to "password", "username" to username, "password" to password)
    }

    /**
     * The assertion is an already-signed JWT, produced in TokenClient.
     */
    data class JwtBearer(val assertion: String) : GrantParameter {
        override fun formFields() = mapOf("grant_type" to "urn:ietf:params:oauth:grant-type:jwt-bearer", "assertion" to assertion)
    }
}

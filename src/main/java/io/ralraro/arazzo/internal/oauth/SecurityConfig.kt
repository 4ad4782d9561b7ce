/* The credentials of one resolved security profile: mTLS key store, OAuth2 client, Basic, bearer and API key. */
package io.ralraro.arazzo.internal.oauth

import io.ralraro.core.config.HttpsConfiguration

data class SecurityConfig(
    val httpsConfiguration: HttpsConfiguration? = null,
    val oAuth2Config: OAuth2Config? = null,
    val basicAuthToken: SecretValueSource? = null,
    val basicAuthUsername: SecretValueSource? = null,
    val bearerToken: SecretValueSource? = null,
    val apiKey: SecretValueSource? = null,
)

/*
 * Holds the Jackson-bound settings for a JWT assertion: issuer, subject, optional audience and key
 * id, plus the key and algorithm that sign it.
 */
package io.ralraro.arazzo.internal.oauth

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.internal.config.ConfigValue

/**
 * privateKey falls back to the OAUTH_JWT_BEARER_PRIVATE_KEY environment source when absent, while
 * signingAlgorithm has no default.
 */
data class OAuth2GrantAssertionConfig(
    @JsonProperty("issuer")
    val issuer: String,
    @JsonProperty("subject")
    val subject: String,
    @JsonProperty("audience")
    val audience: String? = null,
    @JsonProperty("privateKey")
    val privateKey: ConfigValue<SecretValueSource> = ConfigValue.ConfigValueHolder(SecretValueSource.EnvSecretValueSource("OAUTH_JWT_BEARER_PRIVATE_KEY")),
    @JsonProperty("signingAlgorithm")
    val signingAlgorithm: ConfigValue<ClientAssertionSigningAlgorithm>,
    @JsonProperty("keyId")
    val keyId: String? = null,
)

/* The JWT bearer grant assertion of a security profile; values set here win over the other's on merge. */
package io.ralraro.arazzo.internal.oauth2

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.internal.config.ConfigValue
import io.ralraro.arazzo.internal.config.profile.requireValue
import io.ralraro.arazzo.internal.oauth.ClientAssertionSigningAlgorithm
import io.ralraro.arazzo.internal.oauth.OAuth2GrantAssertionConfig
import io.ralraro.arazzo.internal.oauth.SecretValueSource

/**
 * Every field is nullable, so partial profiles can be merged first and then checked together in
 * toConfig.
 */
data class GrantAssertion(
    @JsonProperty("issuer") val issuer: String? = null,
    @JsonProperty("subject") val subject: String? = null,
    @JsonProperty("audience") val audience: String? = null,
    @JsonProperty("privateKey") val privateKey: SecretValueSource? = null,
    @JsonProperty("signingAlgorithm") val signingAlgorithm: ClientAssertionSigningAlgorithm? = null,
    @JsonProperty("keyId") val keyId: String? = null,
) {
    /**
     * This object's values win field by field: issuer "a" merged with "b" stays "a", while a null
     * issuer takes "b". A null other returns this unchanged.
     */
    fun merge(other: GrantAssertion?): GrantAssertion = if (other == null) this else GrantAssertion(
        issuer ?: other.issuer, subject ?: other.subject, audience ?: other.audience,
        privateKey ?: other.privateKey, signingAlgorithm ?: other.signingAlgorithm, keyId ?: other.keyId,
    )

    /**
     * issuer, subject and signingAlgorithm must be set, and requireValue names their settings path
     * when they are not. audience and keyId stay optional, and TokenClient uses the token URL when
     * audience is null. A configured privateKey is wrapped in ConfigValueUnset; without one, the
     * key is read from OAUTH_JWT_BEARER_PRIVATE_KEY.
     */
    fun toConfig(): OAuth2GrantAssertionConfig = OAuth2GrantAssertionConfig(
        issuer = requireValue(issuer, "security.oauth2.grantAssertion.issuer"),
        subject = requireValue(subject, "security.oauth2.grantAssertion.subject"),
        audience = audience,
        privateKey = privateKey?.let { ConfigValue.ConfigValueUnset(it) }
            ?: ConfigValue.ConfigValueHolder(SecretValueSource.EnvSecretValueSource("OAUTH_JWT_BEARER_PRIVATE_KEY")),
        signingAlgorithm = ConfigValue.ConfigValueUnset(requireValue(signingAlgorithm, "security.oauth2.grantAssertion.signingAlgorithm")),
        keyId = keyId,
    )
}

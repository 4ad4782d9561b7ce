/*
 * Configuration for the OAuth2 JWT bearer grant, read from JSON by Jackson and checked before use.
 * When absent, client id, secret and private key default to environment-variable sources, while
 * clientAuthentication has no default and must be supplied. validate checks the grant assertion
 * fields first and only then hands over to the shared checks, so the first failure found is the
 * one returned.
 */
package io.ralraro.arazzo.internal.oauth

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeName
import io.ralraro.arazzo.internal.config.ConfigValue
import io.ralraro.core.Result

/**
 * This name must equal the one registered for this class in OAuth2Config's subtype list, so
 * Jackson can pick this class from the grantType property.
 */
@JsonTypeName("urn:ietf:params:oauth:grant-type:jwt-bearer")
data class JwtBearerOAuth2Config(
    @JsonProperty("grantAssertion")
    val grantAssertion: OAuth2GrantAssertionConfig,
    @JsonProperty("tokenUrl")
    override val tokenUrl: String? = null,
    @JsonProperty("clientId")
    override val clientId: ConfigValue<SecretValueSource> =
        ConfigValue.ConfigValueHolder(SecretValueSource.EnvSecretValueSource("OAUTH_CLIENT_ID")),
    @JsonProperty("clientSecret")
    override val clientSecret: ConfigValue<SecretValueSource> =
        ConfigValue.ConfigValueHolder(SecretValueSource.EnvSecretValueSource("OAUTH_CLIENT_SECRET")),
    @JsonProperty("clientAuthentication")
    override val clientAuthentication: ConfigValue<ClientAuthMethod>,
    @JsonProperty("privateKey")
    override val privateKey: ConfigValue<SecretValueSource> =
        ConfigValue.ConfigValueHolder(SecretValueSource.EnvSecretValueSource("OAUTH_CLIENT_PRIVATE_KEY")),
    @JsonProperty("signingAlgorithm")
    override val signingAlgorithm: ConfigValue<ClientAssertionSigningAlgorithm>? = null,
    @JsonProperty("keyId")
    override val keyId: String? = null,
    @JsonProperty("clientAssertionAudience")
    override val clientAssertionAudience: String? = null
) : OAuth2Config {
    /**
     * Fixed for this class and written out through the getter, so the grantType property that
     * selected the subtype also appears on serialization.
     */
    @get:JsonProperty("grantType")
    override val grantType: OAuth2GrantType = OAuth2GrantType.JWT_BEARER

    override fun validate(): Result {
        if (this.grantAssertion.issuer.isBlank()) {
            return Result.Failure("OAuth2 JWT Bearer grant issuer must not be blank", null, "grantAssertion.issuer")
        }
        if (this.grantAssertion.subject.isBlank()) {
            return Result.Failure("OAuth2 JWT Bearer grant subject must not be blank", null, "grantAssertion.subject")
        }
        // Audience and key ID are optional: null passes, but a present value that is empty or only
        // whitespace fails, and each failure names the JSON path of the bad field.
        if (this.grantAssertion.audience?.isBlank() == true) {
            return Result.Failure("OAuth2 JWT Bearer grant audience must not be blank", null, "grantAssertion.audience")
        }
        if (this.grantAssertion.keyId?.isBlank() == true) {
            return Result.Failure("OAuth2 JWT Bearer grant key ID must not be blank", null, "grantAssertion.keyId")
        }

        return OAuth2ConfigValidator.validateCommon(this)
    }
}

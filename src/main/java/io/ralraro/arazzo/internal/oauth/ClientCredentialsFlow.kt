/* The OAuth2 client-credentials grant: only the shared client fields. */
package io.ralraro.arazzo.internal.oauth

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeName
import io.ralraro.arazzo.internal.config.ConfigValue
import io.ralraro.core.Result

/**
 * Jackson knows this class by the type name "client_credentials". Each secret field that is left
 * out defaults to the name of an environment variable (OAUTH_CLIENT_ID, OAUTH_CLIENT_SECRET,
 * OAUTH_CLIENT_PRIVATE_KEY), so TokenClient always has somewhere to read it from.
 * clientAuthentication has no default and must be given.
 */
@JsonTypeName("client_credentials")
data class ClientCredentialsFlow(
    @JsonProperty("tokenUrl")
    override val tokenUrl: String? = null,
    @JsonProperty("clientId")
    override val clientId: ConfigValue<SecretValueSource> = ConfigValue.ConfigValueHolder(SecretValueSource.EnvSecretValueSource("OAUTH_CLIENT_ID")),
    @JsonProperty("clientSecret")
    override val clientSecret: ConfigValue<SecretValueSource> = ConfigValue.ConfigValueHolder(SecretValueSource.EnvSecretValueSource("OAUTH_CLIENT_SECRET")),
    @JsonProperty("clientAuthentication")
    override val clientAuthentication: ConfigValue<ClientAuthMethod>,
    @JsonProperty("privateKey")
    override val privateKey: ConfigValue<SecretValueSource> = ConfigValue.ConfigValueHolder(SecretValueSource.EnvSecretValueSource("OAUTH_CLIENT_PRIVATE_KEY")),
    @JsonProperty("signingAlgorithm")
    override val signingAlgorithm: ConfigValue<ClientAssertionSigningAlgorithm>? = null,
    @JsonProperty("keyId")
    override val keyId: String? = null,
    @JsonProperty("clientAssertionAudience")
    override val clientAssertionAudience: String? = null,
) : OAuth2Config {
    /**
     * This is a body property, not a constructor parameter. It is fixed for this class and
     * serialized through its getter, and data-class equals and copy ignore it.
     */
    @get:JsonProperty("grantType")
    override val grantType: OAuth2GrantType = OAuth2GrantType.CLIENT_CREDENTIALS

    /**
     * Only the checks shared by every OAuth2 config run here; this grant adds none of its own.
     */
    override fun validate(): Result = OAuth2ConfigValidator.validate(this)
}

/*
 * Configures the OAuth2 password grant, where the user's username and password are sent along with
 * client credentials. Jackson builds it from JSON under the subtype name "password" and fills in
 * defaults for missing fields. validate hands the whole object to OAuth2ConfigValidator.
 */
package io.ralraro.arazzo.internal.oauth

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeName
import io.ralraro.arazzo.internal.config.ConfigValue
import io.ralraro.core.Result

/**
 * username and password are plain SecretValueSource values with no defaults, unlike the
 * ConfigValue client fields.
 */
@JsonTypeName("password")
data class PasswordOAuth2Config(
    @JsonProperty("username")
    val username: SecretValueSource,
    @JsonProperty("password")
    val password: SecretValueSource,
    @JsonProperty("tokenUrl")
    override val tokenUrl: String? = null,
    @JsonProperty("clientId")
    override val clientId: ConfigValue<SecretValueSource> = ConfigValue.ConfigValueHolder(SecretValueSource.EnvSecretValueSource("OAUTH_CLIENT_ID")),
    @JsonProperty("clientSecret")
    override val clientSecret: ConfigValue<SecretValueSource> = ConfigValue.ConfigValueHolder(SecretValueSource.EnvSecretValueSource("OAUTH_CLIENT_SECRET")),
    @JsonProperty("clientAuthentication")
    override val clientAuthentication: ConfigValue<ClientAuthenticationMethod>,
    @JsonProperty("privateKey")
    override val privateKey: ConfigValue<SecretValueSource> = ConfigValue.ConfigValueHolder(SecretValueSource.EnvSecretValueSource("OAUTH_CLIENT_PRIVATE_KEY")),
    @JsonProperty("signingAlgorithm")
    override val signingAlgorithm: ConfigValue<ClientAssertionSigningAlgorithm>? = null,
    @JsonProperty("keyId")
    override val keyId: String? = null,
    @JsonProperty("clientAssertionAudience")
    override val clientAssertionAudience: String? = null,
): OAuth2Config {
    /**
     * Declared in the body rather than the constructor, so it is always PASSWORD and is only
     * written out as "grantType".
     */
    @get:JsonProperty("grantType")
    override val grantType: OAuth2GrantType = OAuth2GrantType.PASSWORD

    override fun validate(): Result {
        return OAuth2ConfigValidator.validate(this)
    }
}

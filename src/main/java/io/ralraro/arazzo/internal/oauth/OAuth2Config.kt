/*
 * The common shape of every OAuth2 grant configuration, with Jackson choosing the concrete class
 * from the grantType value. It also works out which secret sources a given configuration needs,
 * based on its client authentication method and grant type.
 */
package io.ralraro.arazzo.internal.oauth

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import io.ralraro.arazzo.internal.config.ConfigValue
import io.ralraro.core.Result

/**
 * EXISTING_PROPERTY means the type id is read from and written as the ordinary grantType property
 * each subtype declares, rather than as an extra field.
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.EXISTING_PROPERTY,
    property = "grantType"
)
@JsonSubTypes(
    JsonSubTypes.Type(value = ClientCredentialsFlow::class, name = "client_credentials"),
    JsonSubTypes.Type(value = PasswordOAuth2Config::class, name = "password"),
    JsonSubTypes.Type(value = JwtBearerOAuth2Config::class, name = "urn:ietf:params:oauth:grant-type:jwt-bearer")
)
sealed interface OAuth2Config {
    val grantType: OAuth2GrantType
    val tokenUrl: String?
    val clientAssertionAudience: String?
    val clientId: ConfigValue<SecretValueSource>
    val clientSecret: ConfigValue<SecretValueSource>
    val clientAuthentication: ConfigValue<ClientAuthMethod>
    val privateKey: ConfigValue<SecretValueSource>
    val signingAlgorithm: ConfigValue<ClientAssertionSigningAlgorithm>?
    val keyId: String?

    fun validate(): Result

    fun requiredSecrets(): List<SecretValueSource> {
        val secrets = mutableListOf<SecretValueSource>()
        // Client id is left out only for a JWT bearer config whose authentication is NONE and
        // whose clientId is set. For example, JWT bearer with NONE and an unset clientId still
        // adds clientId, and any other grant always adds it.
        if (!(this.clientAuthentication.value() == ClientAuthMethod.NONE && this is JwtBearerOAuth2Config) || this.clientId is ConfigValue.ConfigValueUnset) {
            secrets.add(this.clientId.value())
        }
        if (this.clientAuthentication.value().requiresClientSecret()) {
            secrets.add(this.clientSecret.value())
        }
        if (this.clientAuthentication.value().requiresPrivateKey()) {
            secrets.add(this.privateKey.value())
        }
        // The list order follows these checks; the grant assertion key and the password grant's
        // username and password are added regardless of the client authentication method.
        if (this is JwtBearerOAuth2Config) {
            secrets.add(this.grantAssertion.privateKey.value())
        }
        if (this is PasswordOAuth2Config) {
            secrets.add(this.username)
            secrets.add(this.password)
        }
        return secrets
    }
}

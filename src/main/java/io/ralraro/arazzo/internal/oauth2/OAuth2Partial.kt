/*
 * Holds a partly filled OAuth2 setup read from JSON by Jackson, where every field is optional.
 * Partials from several sources are combined with merge. Merge keeps this instance's values and
 * fills gaps from the other. After merging, toSecurityConfig checks the combined result and builds
 * the OAuth2Config for the chosen grant. Run merge in priority order first, because required
 * fields and grant rules are enforced only in that final conversion.
 */
package io.ralraro.arazzo.internal.oauth2

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls
import io.ralraro.arazzo.internal.config.ConfigValue
import io.ralraro.arazzo.internal.config.profile.ConfigException
import io.ralraro.arazzo.internal.config.profile.requireValue
import io.ralraro.arazzo.internal.oauth.ClientAssertionSigningAlgorithm
import io.ralraro.arazzo.internal.oauth.ClientAuthMethod
import io.ralraro.arazzo.internal.oauth.ClientCredentialsFlow
import io.ralraro.arazzo.internal.oauth.SecretValueSource
import io.ralraro.arazzo.internal.oauth.JwtBearerOAuth2Config
import io.ralraro.arazzo.internal.oauth.OAuth2Config
import io.ralraro.arazzo.internal.oauth.OAuth2GrantType
import io.ralraro.arazzo.internal.oauth.PasswordOAuth2Config

/**
 * Each property defaults to null, so an omitted key means unset. Nulls.FAIL makes an explicit JSON
 * null an error instead of a silent unset.
 */
data class OAuth2Partial(
    @param:JsonProperty("grantType") @field:JsonProperty("grantType") @param:JsonSetter(nulls = Nulls.FAIL) val grantType: OAuth2GrantType? = null,
    @param:JsonProperty("tokenUrl") @field:JsonProperty("tokenUrl") @param:JsonSetter(nulls = Nulls.FAIL) val tokenUrl: String? = null,
    @param:JsonProperty("clientAuthentication") @field:JsonProperty("clientAuthentication") @param:JsonSetter(nulls = Nulls.FAIL) val clientAuthentication: ClientAuthMethod? = null,
    @param:JsonProperty("clientId") @field:JsonProperty("clientId") @param:JsonSetter(nulls = Nulls.FAIL) val clientId: SecretValueSource? = null,
    @param:JsonProperty("clientSecret") @field:JsonProperty("clientSecret") @param:JsonSetter(nulls = Nulls.FAIL) val clientSecret: SecretValueSource? = null,
    @param:JsonProperty("privateKey") @field:JsonProperty("privateKey") @param:JsonSetter(nulls = Nulls.FAIL) val privateKey: SecretValueSource? = null,
    @param:JsonProperty("signingAlgorithm") @field:JsonProperty("signingAlgorithm") @param:JsonSetter(nulls = Nulls.FAIL) val signingAlgorithm: ClientAssertionSigningAlgorithm? = null,
    @param:JsonProperty("keyId") @field:JsonProperty("keyId") @param:JsonSetter(nulls = Nulls.FAIL) val keyId: String? = null,
    @param:JsonProperty("clientAssertionAudience") @field:JsonProperty("clientAssertionAudience") @param:JsonSetter(nulls = Nulls.FAIL) val clientAssertionAudience: String? = null,
    @param:JsonProperty("grantAssertion") @field:JsonProperty("grantAssertion") @param:JsonSetter(nulls = Nulls.FAIL) val grantAssertion: GrantAssertion? = null,
    @param:JsonProperty("username") @field:JsonProperty("username") @param:JsonSetter(nulls = Nulls.FAIL) val username: SecretValueSource? = null,
    @param:JsonProperty("password") @field:JsonProperty("password") @param:JsonSetter(nulls = Nulls.FAIL) val password: SecretValueSource? = null
) {
    // Values set here win; missing ones are taken from other, unless the grant types conflict.
    fun merge(other: OAuth2Partial): OAuth2Partial {
        // When both sides name different grant types, other is ignored as a whole. For example,
        // PASSWORD merged with CLIENT_CREDENTIALS returns this instance unchanged.
        if (grantType != null && other.grantType != null && grantType != other.grantType) return this
        val grant = grantType ?: other.grantType
        // grantAssertion is combined only under JWT_BEARER: a nested merge when both sides have
        // one, otherwise other's value. Under other grants, this side's value is kept as is. With
        // the client-credentials grant, username and password are never taken from other.
        return copy(
            grantType = grant,
            tokenUrl = tokenUrl ?: other.tokenUrl,
            clientId = clientId ?: other.clientId,
            clientSecret = clientSecret ?: other.clientSecret,
            clientAuthentication = clientAuthentication ?: other.clientAuthentication?.takeUnless {
                // A NONE method taken from other is dropped for client credentials, so the field
                // stays null unless set here. A NONE set on this instance is still kept.
                grant == OAuth2GrantType.CLIENT_CREDENTIALS && it == ClientAuthMethod.NONE
            },
            keyId = keyId ?: other.keyId,
            privateKey = privateKey ?: other.privateKey,
            signingAlgorithm = signingAlgorithm ?: other.signingAlgorithm,
            clientAssertionAudience = clientAssertionAudience ?: other.clientAssertionAudience,
            grantAssertion = if (grant == OAuth2GrantType.JWT_BEARER) grantAssertion?.merge(other.grantAssertion) ?: other.grantAssertion else grantAssertion,
            username = username ?: other.username.takeUnless { grant == OAuth2GrantType.CLIENT_CREDENTIALS },
            password = password ?: other.password.takeUnless { grant == OAuth2GrantType.CLIENT_CREDENTIALS }
        )
    }

    // Wraps a configured value, or falls back to the given default when it is absent.
    private fun <T> T?.toValue(fallback: T): ConfigValue<T> =
        if (this == null) ConfigValue.ConfigValueHolder(fallback) else ConfigValue.ConfigValueUnset(this)

    // A missing grantType or clientAuthentication throws through requireValue. clientId,
    // clientSecret and privateKey fall back to environment references such as OAUTH_CLIENT_ID.
    // These fallbacks are wrapped as Default, while set values become Configured, so callers can
    // tell where each value came from.
    fun toSecurityConfig(): OAuth2Config {
        val grant = requireValue(grantType, "security.oauth2.grantType")
        val clientId = clientId.toValue(SecretValueSource.EnvSecretValueSource("OAUTH_CLIENT_ID"))
        val clientSecret = clientSecret.toValue(SecretValueSource.EnvSecretValueSource("OAUTH_CLIENT_SECRET"))
        val privateKey = privateKey.toValue(SecretValueSource.EnvSecretValueSource("OAUTH_CLIENT_PRIVATE_KEY"))
        val method = ConfigValue.ConfigValueUnset(requireValue(clientAuthentication, "security.oauth2.clientAuthentication"))
        // The signing algorithm has no default. If it is absent, it stays null unless the chosen
        // method reports requiresSigningAlgorithm, and then a ConfigException is thrown.
        val algorithm = signingAlgorithm?.let { ConfigValue.ConfigValueUnset(it) }
            ?: if (method.value().requiresSigningAlgorithm()) {
                throw ConfigException("Required profile value 'security.oauth2.signingAlgorithm' is missing")
            } else null
        // Username and password are rejected here and for JWT bearer below, so they are accepted
        // only with the PASSWORD grant.
        if (grant == OAuth2GrantType.CLIENT_CREDENTIALS && (username != null || password != null)) {
            throw ConfigException("security.oauth2.username and password require the password grant")
        }
        if (grant == OAuth2GrantType.JWT_BEARER && (username != null || password != null)) {
            throw ConfigException("security.oauth2.username and password require the password grant")
        }
        // These checks run before the when, so a wrong combination fails even when every required
        // field for the grant is present.
        if (grant != OAuth2GrantType.JWT_BEARER && grantAssertion != null) {
            throw ConfigException("security.oauth2.grantAssertion requires the JWT Bearer grant")
        }
        return when (grant) {
            // Client credentials use only the shared fields. tokenUrl, keyId and
            // clientAssertionAudience pass through as they are, possibly null, with no default
            // applied here.
            OAuth2GrantType.CLIENT_CREDENTIALS -> ClientCredentialsFlow(
                tokenUrl,
                clientId,
                clientSecret,
                method,
                privateKey,
                algorithm,
                keyId,
                clientAssertionAudience
            )
            // The password grant is the only one that needs both username and password. They are
            // passed as raw SecretValueSource, not wrapped in ConfigValue.
            OAuth2GrantType.PASSWORD -> PasswordOAuth2Config(
                requireValue(username, "security.oauth2.username"),
                requireValue(password, "security.oauth2.password"),
                tokenUrl,
                clientId,
                clientSecret,
                method,
                privateKey,
                algorithm,
                keyId,
                clientAssertionAudience
            )
            // JWT bearer needs a grantAssertion turned into its config by toConfig. When it is
            // absent, the call fails with a message that names the field.
            OAuth2GrantType.JWT_BEARER -> JwtBearerOAuth2Config(
                grantAssertion?.toConfig() ?: throw ConfigException("security.oauth2.grantAssertion is required for the JWT Bearer grant"),
                tokenUrl,
                clientId,
                clientSecret,
                method,
                privateKey,
                algorithm,
                keyId,
                clientAssertionAudience
            )
        }
    }
}

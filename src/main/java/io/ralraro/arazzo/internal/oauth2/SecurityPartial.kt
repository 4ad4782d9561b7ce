/*
 * Holds one security profile read from configuration, with every auth scheme optional. Profiles
 * are combined through merge, and the combined profile is then turned into a SecurityConfig by
 * toSecurityConfig. The name under "extends" names a parent profile, and merge clears that name in
 * its result.
 */
package io.ralraro.arazzo.internal.oauth2

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls
import io.ralraro.arazzo.internal.config.partial.Partial
import io.ralraro.arazzo.internal.oauth.SecretValueSource
import io.ralraro.arazzo.internal.oauth.SecurityConfig

/**
 * A missing key leaves its field null, but an explicit JSON null for any key fails deserialization
 * because of Nulls.FAIL. This keeps null meaning "not given".
 */
data class SecurityPartial(
    @JsonProperty("extends")
    @JsonSetter(nulls = Nulls.FAIL)
    override val parentProfileName: String? = null,
    @JsonProperty("oauth2")
    @JsonSetter(nulls = Nulls.FAIL)
    val oauth2: OAuth2Partial? = null,
    @JsonProperty("bearer")
    @JsonSetter(nulls = Nulls.FAIL)
    val bearer: SecretValueSource? = null,
    @JsonProperty("basic")
    @JsonSetter(nulls = Nulls.FAIL)
    val basic: BasicPartial? = null,
    @JsonProperty("apiKey")
    @JsonSetter(nulls = Nulls.FAIL)
    val apiKey: SecretValueSource? = null,
    @JsonProperty("mtls")
    @JsonSetter(nulls = Nulls.FAIL)
    val mtls: MtlsPartial? = null,
) : Partial<SecurityPartial> {
    // Nested partials are merged when both sides are set; plain values of this instance win over the other's.
    override fun merge(other: SecurityPartial): SecurityPartial =
        copy(
            parentProfileName = null,
            oauth2 = if (oauth2 == null) other.oauth2 else if (other.oauth2 == null) oauth2 else oauth2.merge(other.oauth2),
            bearer = bearer ?: other.bearer,
            basic = if (basic == null) other.basic else if (other.basic == null) basic else basic.merge(other.basic),
            apiKey = apiKey ?: other.apiKey,
            mtls = if (mtls == null) other.mtls else if (other.mtls == null) mtls else mtls.merge(other.mtls),
        )

    /**
     * A scheme that is absent maps to a null field. From basic, the username and the password are
     * carried over, while bearer and apiKey pass through unchanged.
     */
    override fun toSecurityConfig(): SecurityConfig =
         SecurityConfig(
             httpsConfiguration = mtls?.toHttpsConfiguration(),
             oAuth2Config = oauth2?.toSecurityConfig(),
             basicAuthUsername = basic?.username,
             basicAuthToken = basic?.password,
             bearerToken = bearer,
             apiKey = apiKey
         )

}

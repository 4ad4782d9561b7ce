/*
 * Builds the credential one security scheme asks for from a security profile: an OAuth2 access
 * token fetched from the token endpoint, the bearer or API key value read from its environment
 * variable, or the Basic token built from the username and password variables.
 */
package io.ralraro.arazzo.internal.oauth

import io.ralraro.arazzo.internal.http.RequestContext
import io.ralraro.arazzo.internal.oauth.token.TokenResult
import io.ralraro.conversions.APIKeyInHeaderSecurityScheme
import io.ralraro.conversions.APIKeyInQueryParamSecurityScheme
import io.ralraro.conversions.BasicAuthSecurityScheme
import io.ralraro.conversions.BearerAuthentication
import io.ralraro.conversions.BearerSecurityScheme
import io.ralraro.conversions.OpenAPISecurityScheme
import io.ralraro.core.value.StringValue
import java.util.Base64

/**
 * One TokenClient serves every scheme, and each OAuth2 or OpenID Connect authentication makes its
 * own fetch call.
 */
class JitAuthenticator(private val tokenClient: TokenClient) {
    /**
     * Returns Failure rather than throwing when a credential is missing. OAuth2 and OpenID Connect
     * bearer schemes both get a token with the scheme's required scopes. For Basic, the username
     * variable is read first, and only then the password variable. The two are joined as
     * "user:password", Base64-encoded and prefixed with "Basic ".
     */
    fun authenticate(config: SecurityConfig, context: RequestContext, scheme: OpenAPISecurityScheme): JitAuthOutcome =
        when (scheme) {
            is BearerSecurityScheme -> when (val auth = scheme.authentication) {
                is BearerAuthentication.OAuth2 -> token(config, auth.requiredScopes)
                is BearerAuthentication.OpenIdConnect -> token(config, auth.requiredScopes)
                // A plain HTTP bearer scheme takes its token as-is from the profile's bearerToken
                // variable.
                BearerAuthentication.HttpBearer -> secret(config.bearerToken, "bearer") { header("Authorization", "Bearer $it") }
            }
            is BasicAuthSecurityScheme -> secret(config.basicAuthUsername, "basic username") { user ->
                secret(config.basicAuthToken, "basic") { header("Authorization", "Basic " + Base64.getEncoder().encodeToString("$user:$it".toByteArray())) }
            }
            is APIKeyInHeaderSecurityScheme -> secret(config.apiKey, "apiKey") { header(scheme.name, it) }
            is APIKeyInQueryParamSecurityScheme -> secret(config.apiKey, "apiKey") {
                // A query API key is the only case that yields a QUERY credential, sent under the
                // scheme's own parameter name.
                JitAuthOutcome.Success(AuthCredential(CredentialLocation.QUERY, scheme.name, it))
            }
            else -> JitAuthOutcome.Failure("Security scheme ${scheme.schemeName ?: scheme::class.simpleName} is not supported")
        }

    private fun header(name: String, value: String) = JitAuthOutcome.Success(AuthCredential(CredentialLocation.HEADER, name, value))

    /**
     * Only environment-variable sources are read, and build runs only once a value is found. In
     * nested calls (Basic), the first missing value ends the chain with its own message.
     */
    private fun secret(source: SecretValueSource?, name: String, build: (String) -> JitAuthOutcome): JitAuthOutcome {
        val env = (source as? SecretValueSource.EnvSecretValueSource)?.name
            ?: return JitAuthOutcome.Failure("Security profile has no $name credential")
        // A variable that is set but blank fails the same way as an unset one.
        val value = System.getenv(env)?.takeIf { it.isNotBlank() }
            ?: return JitAuthOutcome.Failure("Environment variable '$env' is not set")
        return build(value)
    }

    /**
     * TokenClient only checks that access_token is present, so a token that is not a JSON string,
     * such as a number, is turned into a Failure here.
     */
    private fun token(config: SecurityConfig, scopes: List<String>): JitAuthOutcome {
        val oauth2 = config.oAuth2Config ?: return JitAuthOutcome.Failure("Security profile has no oauth2 settings")
        return when (val result = tokenClient.fetch(oauth2, scopes)) {
            is TokenResult.Failure -> JitAuthOutcome.Failure(result.message)
            is TokenResult.Success -> when (val token = result.response.jsonObject["access_token"]) {
                is StringValue -> header("Authorization", "Bearer ${token.string}")
                else -> JitAuthOutcome.Failure("OAuth2 token response has no access_token string")
            }
        }
    }
}

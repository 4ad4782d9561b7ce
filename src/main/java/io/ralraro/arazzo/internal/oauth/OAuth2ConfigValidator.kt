/*
 * Checks an OAuth2 config: a usable token URL when one is given, a signing algorithm when the
 * client signs an assertion, non-blank key id and audience when present.
 */
package io.ralraro.arazzo.internal.oauth

import io.ralraro.arazzo.internal.oauth.token.validateTokenUrl
import io.ralraro.core.Result

internal object OAuth2ConfigValidator {
    fun validate(config: OAuth2Config): Result = validateCommon(config)

    fun validateCommon(config: OAuth2Config): Result {
        config.tokenUrl?.let { url ->
            runCatching { validateTokenUrl(url) }.exceptionOrNull()?.let {
                return Result.Failure(it.message ?: "OAuth2 token URL is invalid", null, "tokenUrl")
            }
        }
        if (config.clientAuthentication.value().requiresSigningAlgorithm() && config.signingAlgorithm == null) {
            return Result.Failure("OAuth2 client authentication ${config.clientAuthentication.value()} needs a signing algorithm", null, "signingAlgorithm")
        }
        if (config.keyId?.isBlank() == true) return Result.Failure("OAuth2 key ID must not be blank", null, "keyId")
        if (config.clientAssertionAudience?.isBlank() == true) {
            return Result.Failure("OAuth2 client assertion audience must not be blank", null, "clientAssertionAudience")
        }
        return Result.Success()
    }
}

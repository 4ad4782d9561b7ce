/* Checks security profiles: each must build into a config, and each built OAuth2 config must be valid. */
package io.ralraro.arazzo.internal.config.partial.security

import io.ralraro.arazzo.internal.oauth.SecurityConfig
import io.ralraro.arazzo.internal.oauth2.SecurityPartial
import io.ralraro.core.Result

object OAuth2Validation {
    fun validateClient(configs: Map<String, SecurityConfig>): Result = Result.fromResults(configs.map { (name, config) ->
        (config.oAuth2Config?.validate() ?: Result.Success()).breadCrumb("security.$name.oauth2")
    })

    fun validateProfile(profiles: Map<String, SecurityPartial>): Result = Result.fromResults(profiles.map { (name, partial) ->
        try {
            partial.toSecurityConfig()
            Result.Success()
        } catch (e: IllegalArgumentException) {
            Result.Failure(e.message ?: "Invalid profile", breadCrumb = "security.$name")
        }
    })
}

/*
 * Just-in-time authentication of a step: what it needs (JitAuthRequirement), the credential
 * built for one security scheme (JitAuthOutcome, AuthCredential) and the values for the step's
 * parameters (JitAuthResult).
 */
package io.ralraro.arazzo.internal.oauth

import io.ralraro.arazzo.internal.workflow.Parameter2
import io.ralraro.conversions.OpenAPISecurityScheme
import io.ralraro.core.config.HttpsConfiguration

enum class CredentialLocation { QUERY, HEADER }

data class AuthCredential(val location: CredentialLocation, val name: String, val value: String)

/** clientConfig secures the token endpoint connection; authConfig holds the profile's credentials. */
data class JitAuthSettings(val clientConfig: HttpsConfiguration?, val authConfig: SecurityConfig)

sealed interface JitAuthRequirement {
    data object NotRequired : JitAuthRequirement
    data class Invalid(val message: String) : JitAuthRequirement
    data class Required(
        val settings: JitAuthSettings,
        val parameters: List<Pair<Parameter2, OpenAPISecurityScheme>>,
    ) : JitAuthRequirement
}

sealed interface JitAuthOutcome {
    data class Success(val credential: AuthCredential) : JitAuthOutcome
    data class Failure(val message: String) : JitAuthOutcome
}

sealed interface JitAuthResult {
    data object NotRequired : JitAuthResult
    data class Failure(val message: String) : JitAuthResult
    data class Resolved(val values: Map<Parameter2, String>) : JitAuthResult
}

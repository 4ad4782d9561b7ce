/*
 * Turns a step's just-in-time authentication requirement into either a failure message or a map of
 * parameter values to send. When authentication is required, it builds a new authenticator around
 * a token client from the settings. It then authenticates each declared parameter in order and
 * checks that each returned credential targets that same parameter before recording it.
 */
package io.ralraro.arazzo.internal.oauth

import io.ralraro.arazzo.internal.http.RequestContext
import io.ralraro.arazzo.internal.workflow.Parameter2
import io.ralraro.arazzo.internal.workflow.ParameterLocation

class JitAuthResolver {
    fun resolve(
        stepName: String,
        context: RequestContext,
        requirement: JitAuthRequirement,
    ): JitAuthResult {
        // The three requirement kinds map one-to-one onto results; only Required does any token
        // work, and an Invalid requirement passes its own message through unchanged.
        return when (requirement) {
            is JitAuthRequirement.NotRequired -> JitAuthResult.NotRequired
            is JitAuthRequirement.Invalid -> JitAuthResult.Failure(requirement.message)
            is JitAuthRequirement.Required -> {
                val resolver = JitAuthenticator(TokenClient(requirement.settings.clientConfig))
                resolveParameters(requirement, stepName, context, resolver)
            }
        }
    }

    // Stops at the first parameter whose authentication fails or targets another destination
    private fun resolveParameters(
        requirement: JitAuthRequirement.Required,
        stepName: String,
        context: RequestContext,
        resolver: JitAuthenticator,
    ): JitAuthResult {
        // The map keeps insertion order, so the resolved map follows the order of
        // requirement.parameters; a repeated parameter key keeps its first position but takes the
        // last credential value.
        val requiredAuthHeaders = linkedMapOf<Parameter2, String>()
        for ((parameter, scheme) in requirement.parameters) {
            when (val result = resolver.authenticate(requirement.settings.authConfig, context, scheme)) {
                is JitAuthOutcome.Failure -> return JitAuthResult.Failure(
                    "JIT authentication for step '$stepName' parameter '${parameter.name}' failed: ${result.message}"
                )

                is JitAuthOutcome.Success -> {
                    // A credential is accepted only if its location and name match the parameter.
                    // For example, a HEADER credential named authorization matches header
                    // parameter Authorization, but a QUERY credential never matches a header
                    // parameter.
                    if (!matchesParameter(result.credential, parameter)) {
                        return JitAuthResult.Failure(
                            "JIT authentication for step '$stepName' parameter '${parameter.name}' resolved to a different request destination"
                        )
                    }
                    requiredAuthHeaders[parameter] = result.credential.value
                }
            }
        }
        return JitAuthResult.Resolved(requiredAuthHeaders)
    }

    /**
     * Query names compare exactly while header names ignore case; the when covers both credential
     * locations, so adding a new location forces a change here.
     */
    private fun matchesParameter(destination: AuthCredential, parameter: Parameter2): Boolean {
        return when (destination.location) {
            CredentialLocation.QUERY -> parameter.location == ParameterLocation.QUERY && parameter.name == destination.name
            CredentialLocation.HEADER -> parameter.location == ParameterLocation.HEADER && parameter.name.equals(destination.name, ignoreCase = true)
        }
    }
}

/*
 * Works out what just-in-time authentication a step needs. A parameter whose value is the
 * $ralraro.auth marker (ParameterRules.isReserved) asks for the credential of the operation's
 * security scheme that travels in that header or query parameter. The security profile comes from
 * the settings resolved for that scheme; without one, or without a scheme that carries the
 * parameter, the requirement is Invalid. A step without marked parameters needs none.
 */
package io.ralraro.arazzo.internal.oauth

import io.ralraro.arazzo.internal.config.profiles.ResolvedValue
import io.ralraro.arazzo.internal.validation2.isAuthValue
import io.ralraro.arazzo.internal.workflow.Parameter2
import io.ralraro.arazzo.internal.workflow.ParameterLocation
import io.ralraro.conversions.APIKeyInHeaderSecurityScheme
import io.ralraro.conversions.APIKeyInQueryParamSecurityScheme
import io.ralraro.conversions.BasicAuthSecurityScheme
import io.ralraro.conversions.BearerSecurityScheme
import io.ralraro.conversions.CompositeSecurityScheme
import io.ralraro.conversions.OpenAPISecurityScheme

object ParameterRules {
    // A parameter whose value is filled in by just-in-time authentication.
    fun isReserved(parameter: Parameter2): Boolean = parameter.value.isAuthValue()
}

class JitAuthBuilder {
    fun resolve(
        stepId: String,
        parameters: List<Parameter2>,
        schemes: List<OpenAPISecurityScheme>,
        settingsFor: (OpenAPISecurityScheme) -> ResolvedValue,
    ): JitAuthRequirement {
        val marked = parameters.filter { ParameterRules.isReserved(it) }
        if (marked.isEmpty()) return JitAuthRequirement.NotRequired
        val flattened = schemes.flatMap { it.flatten() }
        val pairs = marked.map { parameter ->
            val scheme = flattened.firstOrNull { it.carries(parameter) }
                ?: return JitAuthRequirement.Invalid("Parameter '${parameter.name}' of step '$stepId' asks for \$ralraro.auth, but no security scheme of its operation sends a ${parameter.location.name.lowercase()} parameter of that name")
            parameter to scheme
        }
        val resolved = settingsFor(pairs.first().second)
        val security = resolved.security
            ?: return JitAuthRequirement.Invalid("Step '$stepId' asks for \$ralraro.auth, but no security profile applies to it")
        return JitAuthRequirement.Required(JitAuthSettings(security.httpsConfiguration, security), pairs)
    }

    private fun OpenAPISecurityScheme.flatten(): List<OpenAPISecurityScheme> =
        if (this is CompositeSecurityScheme) schemes.flatMap { it.flatten() } else listOf(this)

    private fun OpenAPISecurityScheme.carries(parameter: Parameter2): Boolean = when (this) {
        is APIKeyInHeaderSecurityScheme -> parameter.location == ParameterLocation.HEADER && parameter.name.equals(name, ignoreCase = true)
        is APIKeyInQueryParamSecurityScheme -> parameter.location == ParameterLocation.QUERY && parameter.name == name
        is BearerSecurityScheme, is BasicAuthSecurityScheme ->
            parameter.location == ParameterLocation.HEADER && parameter.name.equals("Authorization", ignoreCase = true)
        else -> false
    }
}

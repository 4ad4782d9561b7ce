/*
 * Maps OpenAPI security schemes to the header or query parameters that carry their credentials. It
 * also recognises a value equal to the $ralraro.auth marker. Composite schemes are flattened
 * recursively through the list extension, and schemes of any other kind contribute no parameters.
 */
package io.ralraro.arazzo.internal.validation2

import io.ralraro.arazzo.internal.parser.models.ArazzoResolvableValue
import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.workflow.Parameter2
import io.ralraro.arazzo.internal.workflow.ParameterLocation
import io.ralraro.conversions.APIKeyInHeaderSecurityScheme
import io.ralraro.conversions.APIKeyInQueryParamSecurityScheme
import io.ralraro.conversions.BasicAuthSecurityScheme
import io.ralraro.conversions.BearerSecurityScheme
import io.ralraro.conversions.CompositeSecurityScheme
import io.ralraro.conversions.OpenAPISecurityScheme

// Parameters through which a security scheme carries its credentials
private fun OpenAPISecurityScheme.authParameters(): List<Parameter2> = when (this) {
    is APIKeyInHeaderSecurityScheme -> listOf(Parameter2(name = this.name, location = ParameterLocation.HEADER))
    is APIKeyInQueryParamSecurityScheme -> listOf(Parameter2(name = this.name, location = ParameterLocation.QUERY))
    is BearerSecurityScheme -> listOf(Parameter2(name = "Authorization", location = ParameterLocation.HEADER))
    is BasicAuthSecurityScheme -> listOf(Parameter2(name = "Authorization", location = ParameterLocation.HEADER))
    is CompositeSecurityScheme -> this.schemes.authParameters()
    else -> emptyList()
}

/**
 * Keeps the input order and removes no duplicates: a bearer scheme and a basic scheme together
 * yield two HEADER Authorization entries.
 */
internal fun List<OpenAPISecurityScheme>.authParameters(): List<Parameter2> {
    return flatMap { it.authParameters() }
}

/**
 * True only when the value is exactly the string $ralraro.auth; the backslash stops Kotlin from
 * reading $ralraro as a template.
 */
internal fun ArazzoResolvableValue.isAuthValue(): Boolean {
    return asArazzoValue() == ArazzoValue.StringValue("\$ralraro.auth")
}

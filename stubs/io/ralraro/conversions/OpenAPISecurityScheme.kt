/* Stand-in for the outside library io.ralraro.conversions (security schemes): written from this project's callers, called members only. */
package io.ralraro.conversions

import io.ralraro.core.HttpRequest
import io.swagger.v3.oas.models.security.OAuthFlows
import java.util.Base64

/** One way an operation is secured, as read from the specification's security requirements. */
interface OpenAPISecurityScheme {
    /** The name under components.securitySchemes, or null when there is none. */
    val schemeName: String?

    /** True when the request carries what this scheme asks for. */
    fun isIn(request: HttpRequest): Boolean

    /** The request with a generated credential of this scheme added. */
    fun addTo(request: HttpRequest): HttpRequest
}

object NoSecurityScheme : OpenAPISecurityScheme {
    override val schemeName: String? = null
    override fun isIn(request: HttpRequest) = true
    override fun addTo(request: HttpRequest) = request
}

data class BasicAuthSecurityScheme(override val schemeName: String? = null) : OpenAPISecurityScheme {
    override fun isIn(request: HttpRequest) =
        request.getHeader("Authorization")?.startsWith("Basic ", ignoreCase = true) == true

    override fun addTo(request: HttpRequest) = if (isIn(request)) request
    else request.updateHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString("user:password".toByteArray()))
}

data class APIKeyInHeaderSecurityScheme(val name: String, override val schemeName: String? = null) : OpenAPISecurityScheme {
    override fun isIn(request: HttpRequest) = request.getHeader(name) != null
    override fun addTo(request: HttpRequest) = if (isIn(request)) request else request.updateHeader(name, "api-key")
}

data class APIKeyInQueryParamSecurityScheme(val name: String, override val schemeName: String? = null) : OpenAPISecurityScheme {
    override fun isIn(request: HttpRequest) = request.queryParams.containsKey(name)
    override fun addTo(request: HttpRequest) = if (isIn(request)) request else request.updateQueryParam(name, "api-key")
}

data class BearerSecurityScheme(
    val authentication: BearerAuthentication = BearerAuthentication.HttpBearer,
    override val schemeName: String? = null,
) : OpenAPISecurityScheme {
    override fun isIn(request: HttpRequest) =
        request.getHeader("Authorization")?.startsWith("Bearer ", ignoreCase = true) == true

    override fun addTo(request: HttpRequest) = if (isIn(request)) request else request.updateHeader("Authorization", "Bearer token")
}

/** Several schemes that one security requirement asks for together. */
data class CompositeSecurityScheme(val schemes: List<OpenAPISecurityScheme>) : OpenAPISecurityScheme {
    override val schemeName: String? get() = schemes.mapNotNull { it.schemeName }.joinToString("+").ifEmpty { null }
    override fun isIn(request: HttpRequest) = schemes.all { it.isIn(request) }
    override fun addTo(request: HttpRequest) = schemes.fold(request) { acc, scheme -> scheme.addTo(acc) }
}

/** What a bearer token stands for. */
sealed class BearerAuthentication {
    object HttpBearer : BearerAuthentication()
    data class OAuth2(val description: String?, val flows: OAuthFlows?, val requiredScopes: List<String>) : BearerAuthentication()
    data class OpenIdConnect(val description: String?, val openIdConnectUrl: String, val requiredScopes: List<String>) : BearerAuthentication()
}

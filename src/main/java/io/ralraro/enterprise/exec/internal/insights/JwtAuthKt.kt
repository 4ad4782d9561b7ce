/*
 * Sets up optional JWT authentication for a Ktor application and checks expected claims on an
 * authenticated principal. install registers one JwtAuthProvider per issuer and returns the issuer
 * names, which authenticateRoutes hands to Ktor to guard routes. hasClaims converts each actual
 * claim to JSON and compares it with the expected value, treating text and arrays as collections
 * of values.
 */
package io.ralraro.enterprise.exec.internal.insights

import com.auth0.jwk.JwkProvider
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.ktor.http.auth.HttpAuthHeader
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.auth.Authentication
import io.ktor.server.auth.AuthenticationConfig
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.jwt.JWTPrincipal
import io.ktor.server.auth.parseAuthorizationHeader
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing

fun Application.install(settings: JwtStartupSettings, jwkProviders: Map<String, JwkProvider>): List<String> {
    install(Authentication) { registerProviders(settings, jwkProviders, this) }
    return settings.issuerJwksUrls.keys.toList()
}

fun Routing.authenticateRoutes(providerNames: List<String>, build: Route.() -> Unit) {
    // With optional set, requests that carry no credentials still reach the routes, but without a
    // principal.
    authenticate(*providerNames.toTypedArray(), optional = true, build = build)
}

fun JWTPrincipal.hasClaims(expectedClaims: Map<String, JsonNode>): Boolean =
    if (expectedClaims.isEmpty()) true
    else expectedClaims.all { (claimName, expectedValue) ->
        val claim = payload.getClaim(claimName)
        // A missing claim, or one that cannot be read as a value, fails the whole check.
        !claim.isMissing && runCatching { claim.`as`(Any::class.java) }.getOrNull()
            ?.let { mapper.valueToTree<JsonNode>(it) }?.claimMatches(expectedValue) == true
    }

private fun JsonNode.claimMatches(expectedValue: JsonNode): Boolean {
    val expectedClaimValues = expectedValue.toClaimList()
    return if (expectedClaimValues != null) {
        val actualClaimValues = toClaimList() ?: return false
        // Example: expected "read write" matches actual "admin read write", and an empty expected
        // list never matches.
        expectedClaimValues.isNotEmpty() && actualClaimValues.containsAll(expectedClaimValues)
    } else {
        // Numbers, booleans and objects need exact JSON equality.
        this == expectedValue
    }
}

private fun registerProviders(
    settings: JwtStartupSettings,
    jwkProviders: Map<String, JwkProvider>,
    config: AuthenticationConfig
) {
    // getValue throws if jwkProviders has no entry for an issuer key.
    settings.issuerJwksUrls.keys.forEach { providerName ->
        config.register(JwtAuthProvider(providerName, settings.audience, jwkProviders.getValue(providerName)))
    }
}

internal fun ApplicationCall.getBearerToken(): String? {
    val header = runCatching { request.parseAuthorizationHeader() }.getOrNull()
    return (header as? HttpAuthHeader.Single)?.takeIf { it.authScheme.equals("Bearer", ignoreCase = true) }?.blob
}

/**
 * Text splits on whitespace into text nodes, and other kinds return null so that callers fall back
 * to equality.
 */
private fun JsonNode.toClaimList(): List<JsonNode>? =
    when {
        isTextual -> textValue().split(Regex("\\s+")).filter(String::isNotEmpty).map { mapper.valueToTree<JsonNode>(it) }
        isArray -> toList()
        else -> null
    }

private const val LEEWAY_SECONDS = 30L
private const val ALGORITHM = "RS256"
private val mapper = ObjectMapper()

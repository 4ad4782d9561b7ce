/*
 * Authenticates Ktor calls by RS256 bearer JWT, fetching the RSA key by key ID from a JwkProvider.
 * onAuthenticate takes the token and runs the blocking authenticate under the call's deadline.
 * authenticate rejects on unverified claims before any key lookup, then fully verifies the token.
 */
package io.ralraro.enterprise.exec.internal.insights

import com.auth0.jwk.JwkException
import com.auth0.jwk.JwkProvider
import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.auth0.jwt.exceptions.JWTVerificationException
import com.auth0.jwt.interfaces.DecodedJWT
import io.ktor.server.auth.AuthenticationContext
import io.ktor.server.auth.AuthenticationFailedCause
import io.ktor.server.auth.AuthenticationProvider
import io.ktor.server.auth.jwt.JWTPrincipal
import kotlinx.coroutines.runInterruptible
import java.security.interfaces.RSAPublicKey

internal class JwtAuthProvider(
    private val issuer: String,
    private val audience: String,
    private val jwkProvider: JwkProvider,
) : AuthenticationProvider(JwtConfig(issuer)) {
    /**
     * Named after the issuer, so the principal and error below are recorded under the same name
     * the provider is registered with.
     */
    private class JwtConfig(name: String) : Config(name)

    override suspend fun onAuthenticate(context: AuthenticationContext) {
        /**
         * Without a bearer token this returns early, recording neither a principal nor an error.
         */
        val bearerToken = context.call.getBearerToken() ?: return
        try {
            val principal = context.call.withDeadline {
                // runInterruptible interrupts the blocking key lookup if the coroutine is
                // cancelled.
                runInterruptible { authenticate(bearerToken) }
            }
            if (principal != null) context.principal(issuer, principal)
        } catch (_: JwksUnavailableException) {
            // A key-source outage is reported as an error, unlike a bad token, which just leaves
            // no principal.
            context.error(issuer, AuthenticationFailedCause.Error("JWKS_UNAVAILABLE"))
        }
    }

    /**
     * Malformed tokens and key lookup failures end as null rather than as exceptions.
     */
    private fun authenticate(token: String): JWTPrincipal? { return try {
        val decoded = JWT.decode(token)
        if (!hasValidClaims(decoded)) return null
        val keyId = decoded.keyId ?: return null
        val jwk = jwkProvider.get(keyId)
        if (!isSupportedAlgorithm(jwk.algorithm)) return null
        val key = jwk.publicKey as? RSAPublicKey ?: return null
        JWTPrincipal(verifySignature(token, key))
    } catch (_: JWTVerificationException) {
        null
    } catch (_: JwkException) {
        null
    } }

    /**
     * Only checks that an expiry exists; the verifier below enforces its value.
     */
    private fun hasValidClaims(decoded: DecodedJWT): Boolean =
        decoded.issuer == issuer && decoded.algorithm == "RS256" && decoded.expiresAt != null

    private fun isSupportedAlgorithm(algorithm: String?): Boolean =
        algorithm == null || algorithm == "RS256"

    // Accepts up to 30 seconds of clock skew on time-based claims.
    private fun verifySignature(token: String, key: RSAPublicKey): DecodedJWT =
        JWT
            .require(Algorithm.RSA256(key, null))
            .withIssuer(issuer)
            .withAudience(audience)
            .acceptLeeway(30L)
            .build()
            .verify(token)
}

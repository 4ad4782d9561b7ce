/*
 * Carries the JWT checks set at startup: JWKS URLs keyed by issuer, the expected audience and
 * required claim values keyed by claim name.
 */
package io.ralraro.enterprise.exec.internal.insights

import com.fasterxml.jackson.databind.JsonNode
import java.net.URI

data class JwtStartupSettings(
    val issuerJwksUrls: Map<String, URI>,
    val audience: String,
    val claimMatches: Map<String, JsonNode>
)

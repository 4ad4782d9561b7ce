/*
 * Parses a token endpoint string into a URI, rethrowing syntax errors as IllegalArgumentException,
 * then requires an absolute http or https URL with a host and no user info or fragment.
 */
package io.ralraro.arazzo.internal.oauth.token

import java.net.URI
import java.net.URISyntaxException

internal fun validateTokenUrl(url: String): URI {
    val uri = try {
        URI(url)
    } catch (cause: URISyntaxException) {
        throw IllegalArgumentException("OAuth2 token URL is invalid", cause)
    }

    // Lowercasing lets "HTTPS" pass, and a relative URL has a null scheme, so it fails the check.
    val scheme = uri.scheme?.lowercase()
    require((scheme == "http" || scheme == "https") && !uri.host.isNullOrBlank()) {
        "OAuth2 token URL must be an absolute HTTP or HTTPS URL"
    }
    require(uri.rawUserInfo == null && uri.rawFragment == null) {
        "OAuth2 token URL must not include user information or a fragment"
    }
    return uri
}

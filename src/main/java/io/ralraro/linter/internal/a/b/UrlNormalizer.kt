/*
 * Puts a repository URL into one form for comparing and caching: lower-case scheme and host, no
 * default port, no user info, query, fragment or trailing slash. Null when the URL has no host.
 */
package io.ralraro.linter.internal.a.b

import java.net.URI

object UrlNormalizer {
    fun normalize(uri: URI): URI? {
        val scheme = uri.scheme?.lowercase() ?: return null
        val host = uri.host?.lowercase() ?: return null
        val port = uri.port.takeUnless { (scheme == "https" && it == 443) || (scheme == "http" && it == 80) } ?: -1
        return runCatching { URI(scheme, null, host, port, uri.path.orEmpty().trimEnd('/'), null, null) }.getOrNull()
    }
}

/*
 * Decides whether a repository URL passes an allowlist, matched either by full normalised URL or
 * by host, and builds cache keys from normalised URLs. Against a non-empty list, only http or
 * https URLs with a host can pass. Unparsable input counts as not allowed instead of throwing.
 */
package io.ralraro.enterprise.exec.internal.insights

import io.ralraro.linter.internal.a.b.UrlNormalizer
import java.net.URI

fun isAllowedUrl(url: String, allowedUrls: List<URI>): Boolean {
    // An empty list means "all repositories are allowed"; a non-empty list enforces the allowlist.
    if (allowedUrls.isEmpty()) return true
    val candidate = runCatching { URI(url) }.getOrNull() ?: return false
    if (!candidate.isHttpScheme() || candidate.host == null) return false
    val normalizedCandidate = UrlNormalizer.normalize(candidate) ?: return false
    // Only the candidate is normalised; allowed entries are compared by their plain toString, so
    // an entry matches only when it is already written in normalised form.
    return allowedUrls.any { allowed -> allowed.toString() == normalizedCandidate.toString() }
}

fun isAllowedHost(url: String, allowedHosts: List<String>): Boolean {
    // An empty list means "all hosts are allowed"; a non-empty list enforces the host allowlist.
    if (allowedHosts.isEmpty()) return true
    val candidate = runCatching { URI(url) }.getOrNull() ?: return false
    if (!candidate.isHttpScheme()) return false
    val host = candidate.host ?: return false
    // The host must equal an entry exactly, with no subdomain matching: an allowed "example.com"
    // does not admit "api.example.com".
    return allowedHosts.any { allowedHost -> allowedHost == host }
}

private fun URI.isHttpScheme(): Boolean =
    scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)

fun cacheKey(
    uri: URI,
    branch: String,
): ConfigRepositoryCacheKey? {
    // Returns null when the URI cannot be normalised, so such a URL gets no cache key; the branch
    // is used as given.
    val normalized = UrlNormalizer.normalize(uri) ?: return null
    return ConfigRepositoryCacheKey(normalized.toString(), branch)
}

/*
 * Validates and canonicalizes config repository URLs, accepting both scp-style SSH strings and
 * URIs.
 */
package io.ralraro.enterprise.exec.internal.insights

import java.net.URI

private val standardSshUrlPattern = Regex("""^[^@/:]+@[^/:]+:.+$""")

/**
 * Rejects whitespace and control characters and accepts scp-style strings as they are. Otherwise
 * it needs a parseable URI with a non-blank host and an http or https scheme, or ssh with a
 * non-blank path.
 */
fun String.isValidUrl(): Boolean {
    if (this.any { it.isWhitespace() || it.isISOControl() }) return false
    if (standardSshUrlPattern.matches(this)) return true

    val uri = runCatching { URI(this) }.getOrNull() ?: return false
    val host = uri.host
    if (host.isNullOrBlank()) return false

    return when (uri.scheme?.lowercase()) {
        "http", "https" -> true
        "ssh" -> !uri.path.isNullOrBlank()
        else -> false
    }
}

fun String.canonicalRepositoryUrl(): String {
    // scp-style strings only lose their query and fragment.
    if (standardSshUrlPattern.matches(this)) return this.substringBefore('?').substringBefore('#')

    val uri = URI(this)
    // A missing scheme or authority throws IllegalStateException.
    val scheme = checkNotNull(uri.scheme) { "Repository URL must have a scheme." }
    val authority = checkNotNull(uri.rawAuthority) { "Repository URL must have an authority." }
    val userInfo = uri.rawUserInfo
    // Credentials are dropped; only an ssh user name is kept.
    val host =
        if (userInfo == null) authority
        else if (scheme.equals("ssh", ignoreCase = true)) {
            val username = userInfo.substringBefore(':')
            val hostPort = authority.substringAfterLast('@')
            if (username.isBlank()) hostPort else "$username@$hostPort"
        } else {
            authority.substringAfterLast('@')
        }
    val path = uri.rawPath.orEmpty()

    // Query and fragment are dropped because only the raw path is appended.
    return "$scheme://$host$path"
}

/*
 * Checks a dependency base URL: an absolute http or https URL with a host.
 */
package io.ralraro.enterprise.exec.internal.config

import java.net.URI

internal fun validateDependencyBaseUrl(value: String) {
    val uri = runCatching { URI(value) }.getOrNull()
    require(uri != null && uri.scheme?.lowercase() in setOf("http", "https") && !uri.host.isNullOrBlank()) {
        "$value is not a valid baseUrl; use an absolute http or https URL."
    }
}

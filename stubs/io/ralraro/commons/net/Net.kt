/* Stand-in for the outside library io.ralraro.commons.net: written from this project's callers, called members only.
 * The HTTP client and proxy choice for outbound calls. */
package io.ralraro.commons.net

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import java.net.ProxySelector

/** A CIO client that accepts per-request timeouts and leaves non-2xx statuses to the caller. */
fun createHttpClient(): HttpClient = HttpClient(CIO) {
    install(HttpTimeout)
    expectSuccess = false
}

/** The JVM's proxy selector, or one that picks no proxy when none is set. */
fun proxySelector(): ProxySelector = ProxySelector.getDefault() ?: ProxySelector.of(null)

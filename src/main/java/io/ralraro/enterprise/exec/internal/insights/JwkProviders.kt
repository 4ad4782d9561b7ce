/*
 * Builds one JWK provider per map entry, keeping the keys. Each provider fetches keys from its URL
 * through the proxy chosen for that URL and is wrapped in NetworkAwareJwkProvider.
 */
package io.ralraro.enterprise.exec.internal.insights

import com.auth0.jwk.JwkProvider
import com.auth0.jwk.JwkProviderBuilder
import io.ralraro.commons.net.proxySelector
import java.net.URI

const val UNAVAILABLE_CODE = "JWKS_UNAVAILABLE"

fun createProviders(urls: Map<String, URI>): Map<String, JwkProvider> {
    return urls.mapValues { (_, url) ->
        val proxy = proxySelector().select(url).single()
        val provider = JwkProviderBuilder(url.toURL()).proxied(proxy).build()
        NetworkAwareJwkProvider(provider)
    }
}

/*
 * Wraps a JWK provider so that a key lookup failing from a network error anywhere in its cause
 * chain surfaces as JwksUnavailableException, while every other key error is rethrown unchanged.
 */
package io.ralraro.enterprise.exec.internal.insights

import com.auth0.jwk.Jwk
import com.auth0.jwk.JwkException
import com.auth0.jwk.JwkProvider
import com.auth0.jwk.NetworkException

internal class NetworkAwareJwkProvider(private val delegate: JwkProvider) : JwkProvider {
    override fun get(keyId: String): Jwk {
        try {
            return delegate.get(keyId)
        } catch (exception: JwkException) {
            // A network failure anywhere in the cause chain means the key set could not be fetched
            if (generateSequence<Throwable>(exception) { it.cause }.any { it is NetworkException }) {
                throw JwksUnavailableException(exception)
            }
            throw exception
        }
    }
}

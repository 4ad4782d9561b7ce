/*
 * Signals that the key set could not be fetched, keeping the original failure as cause.
 */
package io.ralraro.enterprise.exec.internal.insights

class JwksUnavailableException(cause: Throwable) : RuntimeException("JWKS_UNAVAILABLE", cause)

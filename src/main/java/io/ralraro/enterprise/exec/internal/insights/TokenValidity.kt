/*
 * Classifies a token as valid, close to expiry or already expired.
 */
package io.ralraro.enterprise.exec.internal.insights

enum class TokenValidity {
    VALID,
    EXPIRING,
    EXPIRED
}

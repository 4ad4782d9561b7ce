/*
 * Outcome of a security-scheme update: change flag, optional warning, config identity.
 */
package io.ralraro.enterprise.exec.internal.config

data class SecuritySchemeUpdateResult(
    val changed: Boolean,
    val warning: String?,
    val configIdentity: String,
)

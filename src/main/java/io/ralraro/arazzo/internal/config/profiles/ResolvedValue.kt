/* The credentials resolved for a step: its security config and Vault connection, each if asked for. */
package io.ralraro.arazzo.internal.config.profiles

import io.ralraro.arazzo.internal.oauth.SecurityConfig
import io.ralraro.arazzo.internal.runtime.vault.VaultConfig
import io.ralraro.conversions.OpenAPISecurityScheme

data class ResolvedValue(
    val security: SecurityConfig? = null,
    val vault: VaultConfig? = null,
    val scheme: OpenAPISecurityScheme? = null,
)

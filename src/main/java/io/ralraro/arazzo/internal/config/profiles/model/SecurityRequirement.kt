/* Which security and vault profiles a step asks for, by name; null means none. */
package io.ralraro.arazzo.internal.config.profiles.model

data class SecurityRequirement(val securityProfile: String? = null, val vaultProfile: String? = null)

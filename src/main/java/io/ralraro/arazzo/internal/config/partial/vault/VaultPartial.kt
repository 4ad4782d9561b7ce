/* A Vault profile as given in the settings; merged with its parent, then built into a VaultConfig. */
package io.ralraro.arazzo.internal.config.partial.vault

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.internal.config.ConfigValue
import io.ralraro.arazzo.internal.config.partial.ConfigPartial
import io.ralraro.arazzo.internal.config.profile.requireValue
import io.ralraro.arazzo.internal.runtime.vault.VaultConfig

data class VaultPartial(
    @JsonProperty("extends") override val parentProfileName: String? = null,
    @JsonProperty("type") val type: String? = null,
    @JsonProperty("url") val url: String? = null,
    @JsonProperty("port") val port: Int? = null,
    @JsonProperty("namespace") val namespace: String? = null,
    @JsonProperty("path") val path: String? = null,
    @JsonProperty("secret") val secret: String? = null,
) : ConfigPartial<VaultConfig, VaultPartial> {
    override fun merge(other: VaultPartial): VaultPartial = VaultPartial(
        null, type ?: other.type, url ?: other.url, port ?: other.port,
        namespace ?: other.namespace, path ?: other.path, secret ?: other.secret,
    )

    // Without a secret the token comes from the VAULT_TOKEN environment variable.
    override fun toSecurityConfig(): VaultConfig = VaultConfig(
        url = requireValue(url, "vault.url"),
        port = port,
        namespace = namespace,
        path = path,
        token = secret?.let { ConfigValue.ConfigValueUnset(it) } ?: ConfigValue.ConfigValueHolder("VAULT_TOKEN"),
    )
}

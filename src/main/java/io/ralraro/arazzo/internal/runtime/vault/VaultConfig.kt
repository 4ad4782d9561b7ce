/* A resolved Vault connection: server URL, port, namespace, secret path and token (env name or value). */
package io.ralraro.arazzo.internal.runtime.vault

import io.ralraro.arazzo.internal.config.ConfigValue

data class VaultConfig(
    val url: String,
    val port: Int? = null,
    val namespace: String? = null,
    val path: String? = null,
    val token: ConfigValue<String>,
) {
    /** A ConfigValueHolder names the environment variable holding the token. */
    fun token(): String? = when (token) {
        is ConfigValue.ConfigValueHolder -> System.getenv(token.value())
        is ConfigValue.ConfigValueUnset -> token.value()
    }
}

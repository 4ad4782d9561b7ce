/* Stand-in for the outside library io.ralraro.core.config.v3 (proxy settings): written from this project's callers, called
 * members only. The key store a proxy presents to the upstream server, and a listening address. */
package io.ralraro.core.config.v3

import io.ralraro.core.config.KeyStoreConfiguration

data class ProxyClientCertificate(
    val keyStore: KeyStoreConfiguration.FileBasedConfig,
    val keyStorePassword: String? = null,
) {
    constructor(clientKeyStore: ClientKeyStore, keyStorePassword: String? = null) : this(
        KeyStoreConfiguration.FileBasedConfig(clientKeyStore.path, clientKeyStore.keyPassword, clientKeyStore.alias),
        keyStorePassword,
    )

    data class ClientKeyStore(val path: String, val keyPassword: String? = null, val alias: String? = null)
}

data class ServerOrigin(val host: String, val port: Int) {
    companion object {
        fun from(host: String, port: Int): ServerOrigin = ServerOrigin(host, port)
    }
}

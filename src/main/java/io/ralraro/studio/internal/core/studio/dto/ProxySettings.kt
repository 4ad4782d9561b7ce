/*
 * Holds optional proxy server and client certificate settings and turns them into validation
 * errors or a TLS configuration. Work on each certificate is handed to ProxyCertificateSettings,
 * with a flag marking the server certificate. tlsConfig reuses serverCertificate and
 * clientCertificate, then resolves their keystore paths against a directory.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.core.config.HttpsConfiguration
import io.ralraro.core.config.KeyStoreConfiguration
import io.ralraro.core.config.v3.ProxyClientCertificate
import io.ralraro.proxy.ProxyTlsConfig
import kotlinx.serialization.Serializable
import java.io.File

@Serializable
data class ProxySettings(
    val cert: ProxyCertificateSettings? = null,
    val clientCert: ProxyCertificateSettings? = null
) {
    /**
     * Each certificate adds at most one error, keyed by its prefixed field: field f of cert
     * becomes cert.f. The map is empty when both certificates are absent or valid.
     */
    fun validationErrors(directory: File): Map<String, String> {
        return buildMap {
            cert?.validationError(directory, true)?.let { (field, message) -> put("cert.$field", message) }
            clientCert?.validationError(directory, false)?.let { (field, message) ->
                put("clientCert.$field", message)
            }
        }
    }

    fun serverCertificate(): HttpsConfiguration? {
        return cert?.serverCertificate()
    }

    fun clientCertificate(): ProxyClientCertificate? {
        return clientCert?.clientCertificate()
    }

    // Keystore paths are resolved against the given directory.
    internal fun tlsConfig(directory: File): ProxyTlsConfig {
        // Only file and directory keystores carry paths to rewrite. Other kinds pass through
        // unchanged.
        val serverCertificate = serverCertificate()?.let { httpsConfiguration ->
            val keyStore = when (val configured = httpsConfiguration.keyStore) {
                is KeyStoreConfiguration.FileBasedConfig -> configured.copy(file = directory.resolve(configured.file).path)
                is KeyStoreConfiguration.DirectoryBasedConfig -> configured.copy(directory = directory.resolve(configured.directory).path)
                else -> configured
            }
            httpsConfiguration.copy(keyStore = keyStore)
        }
        // The client keystore file is always resolved, because keyStore is non-null here.
        val clientCertificate = clientCertificate()?.let { configured ->
            configured.copy(
                keyStore = configured.keyStore.copy(file = directory.resolve(configured.keyStore.file).path)
            )
        }
        // Either side is null when its settings are absent.
        return ProxyTlsConfig(serverCertificate, clientCertificate)
    }
}

/*
 * Holds keystore settings for a proxy, turns them into a server HTTPS configuration or a client
 * certificate, and checks them before use. Blank or empty strings count as absent throughout, so
 * both conversions return null when no keystore path is given. validationError resolves paths
 * against a caller-supplied directory and returns the failing field name with a message, or null.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.core.config.HttpsConfiguration
import io.ralraro.core.config.KeyStoreConfiguration
import io.ralraro.core.config.v3.ProxyClientCertificate
import java.io.File
import kotlinx.serialization.Serializable

@Serializable
data class ProxyCertificateSettings(
    val keyStore: String? = null,
    val keyStoreDir: String? = null,
    val keyAlias: String? = null,
    val keyPassword: String? = null,
    val keyStorePassword: String? = null,
    val mtlsEnabled: Boolean = false,
) {
    internal fun serverCertificate(): HttpsConfiguration? {
        // The alias is dropped when blank, but the password is dropped only when empty, so a
        // password of spaces is still passed on.
        val alias = keyAlias?.takeIf { it.isNotBlank() }
        val password = keyPassword?.takeIf { it.isNotEmpty() }
        val keyStoreConfig =
            when {
                // A keystore file wins over a directory when both are set.
                !keyStore.isNullOrBlank() -> KeyStoreConfiguration.FileBasedConfig(keyStore, password, alias)
                !keyStoreDir.isNullOrBlank() -> KeyStoreConfiguration.DirectoryBasedConfig(keyStoreDir, password, alias)
                else -> return null
            }

        return HttpsConfiguration(
            keyStore = keyStoreConfig,
            keyStorePassword = keyStorePassword?.takeIf { it.isNotEmpty() },
            mtlsEnabled = mtlsEnabled.takeIf { it },
        )
    }

    internal fun clientCertificate(): ProxyClientCertificate? {
        // Only a keystore file is used here; a directory alone gives no client certificate.
        val path = keyStore?.takeIf { it.isNotBlank() } ?: return null
        return ProxyClientCertificate(
            clientKeyStore =
                ProxyClientCertificate.ClientKeyStore(
                    path = path,
                    keyPassword = keyPassword?.takeIf { it.isNotEmpty() },
                    alias = keyAlias?.takeIf { it.isNotBlank() },
                ),
            keyStorePassword = keyStorePassword?.takeIf { it.isNotEmpty() },
        )
    }

    internal fun validationError(
        directory: File,
        allowDirectory: Boolean,
    ): Pair<String, String>? {
        if (!keyStoreDir.isNullOrBlank()) {
            // Without directory support, the error is reported on the keyStore field.
            if (!allowDirectory) return "keyStore" to "Select a keystore file for the client certificate"
            if (!keyStore.isNullOrBlank()) return "keyStoreDir" to "Select either a keystore file or directory"

            // For example, directory /app with keyStoreDir "certs/../keys" becomes /app/keys.
            val canonicalDirectory = directory.resolve(keyStoreDir).absoluteFile.normalize()
            // Walk up to the closest ancestor that already exists, since the keystore directory may be created later
            val nearestExistingDirectory = generateSequence(canonicalDirectory) { it.parentFile }.firstOrNull { it.exists() }
            // Directory mode always looks for a file named ralraro.jks.
            val keyStoreFile = canonicalDirectory.resolve("ralraro.jks")
            return when {
                keyStoreFile.exists() ->
                    if (!keyStoreFile.isFile || !keyStoreFile.canRead()) {
                        "keyStoreDir" to "Select a directory with a readable ralraro.jks keystore"
                    } else {
                        null
                    }
                // The directory must be writable and searchable so the missing keystore can be
                // created there.
                nearestExistingDirectory == null || !nearestExistingDirectory.isDirectory ||
                    !nearestExistingDirectory.canWrite() || !nearestExistingDirectory.canExecute() ->
                    "keyStoreDir" to "Select a writable directory for the keystore"
                else -> null
            }
        }

        if (!keyStore.isNullOrBlank()) {
            val file = directory.resolve(keyStore)
            return when {
                !file.isFile || !file.canRead() -> "keyStore" to "Select an existing readable keystore file"
                // The extension check ignores case, so "store.P12" passes.
                !file.extension.equals("jks", true) &&
                    !file.extension.equals("p12", true) &&
                    !file.extension.equals("pfx", true) -> "keyStore" to "Select a .jks, .p12, or .pfx keystore file"
                else -> null
            }
        }

        // With no path, mTLS or any credential is an error.
        return if (mtlsEnabled || !keyAlias.isNullOrBlank() || !keyPassword.isNullOrEmpty() || !keyStorePassword.isNullOrEmpty()) {
            "keyStore" to "Enter a keystore path"
        } else {
            null
        }
    }
}

/*
 * Opens a PKCS#12 keystore from disk and checks that one alias holds a private key with a
 * certificate chain before returning a TlsConfig. The checks run in order: file and store
 * password, alias presence, entry type, then key password and chain. Each failure becomes an
 * IllegalArgumentException whose message says what to check.
 */
package io.ralraro.enterprise.exec.internal.insights

import java.nio.file.Files
import java.nio.file.Path
import java.security.Key
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.Certificate

/**
 * Holds the loaded keystore, the alias and both passwords. The key and chain examined in load are
 * not kept, only the store they came from.
 */
class TlsConfig(
    val keyStore: KeyStore,
    val alias: String,
    val keyStorePassword: String,
    val keyPassword: String,
) {
    companion object {
        /**
         * load takes both passwords as arguments; these names appear only in error text, and only
         * the key-password one is used there.
         */
        const val KEYSTORE_PASSWORD_ENV = "RALRARO_TLS_KEYSTORE_PASSWORD"
        const val PRIVATE_KEY_PASSWORD_ENV = "RALRARO_TLS_PRIVATE_KEY_PASSWORD"

        fun load(
            path: String,
            alias: String,
            keyStorePassword: String,
            keyPassword: String,
        ): TlsConfig {
            val keyStore = KeyStore.getInstance("PKCS12")
            try {
                Files.newInputStream(Path.of(path)).use { input ->
                    keyStore.load(input, keyStorePassword.toCharArray())
                }
            } catch (e: Exception) {
                // The caught exception is not attached, so a missing file, a wrong format and a
                // wrong password all produce this same message.
                throw IllegalArgumentException(
                    "TLS keystore could not be opened. Check --tls-keystore, its PKCS#12 format and password.",
                )
            }
            require(keyStore.containsAlias(alias)) {
                "TLS private-key alias was not found in the keystore."
            }
            // A present alias is not enough: an alias that names a certificate-only entry fails
            // here.
            require(keyStore.isKeyEntry(alias)) {
                "TLS alias must identify a private-key entry."
            }
            val key: Key?
            val certificates: Array<Certificate>?
            try {
                // The key password may differ from the store password; a wrong one makes getKey
                // throw, which is turned into the error below.
                key = keyStore.getKey(alias, keyPassword.toCharArray())
                certificates = keyStore.getCertificateChain(alias)
            } catch (e: Exception) {
                throw IllegalArgumentException(
                    "TLS private key could not be opened. Check $PRIVATE_KEY_PASSWORD_ENV.",
                )
            }
            // Both lookups can return null, or a key that is not a PrivateKey, without throwing,
            // so this check is still needed after the catch.
            require(key is PrivateKey && certificates != null && certificates.isNotEmpty()) {
                "TLS alias must contain a private key and certificate chain."
            }
            return TlsConfig(keyStore, alias, keyStorePassword, keyPassword)
        }
    }
}

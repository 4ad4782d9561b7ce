/* Stand-in for the outside library io.ralraro.core (client key material): written from this project's callers, called
 * members only. The loaded key store an HTTPS client presents its certificate from. */
package io.ralraro.core

import io.ralraro.core.config.HttpsConfiguration
import java.security.KeyStore

data class KeyData(val keyStore: KeyStore, val keyStorePassword: String, val keyAlias: String, val keyPassword: String)

/** Loads the configured key store; [alias] is used when the configuration names none. */
fun HttpsConfiguration.toKeyData(alias: String): KeyData {
    val keyStoreFile = keyStore.keyStoreFile
    val loaded = KeyStore.getInstance(keyStoreFile, storePassword.toCharArray())
    return KeyData(loaded, storePassword, keyStore.alias ?: alias, keyStore.password ?: storePassword)
}

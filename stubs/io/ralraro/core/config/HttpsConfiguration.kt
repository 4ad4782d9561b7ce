/* Stand-in for the outside library io.ralraro.core.config (TLS settings): written from this project's callers, called
 * members only. A key store given as a file, or as a folder that holds ralraro.jks. */
package io.ralraro.core.config

import java.io.File

sealed class KeyStoreConfiguration {
    abstract val password: String?
    abstract val alias: String?

    /** The key store file itself. */
    abstract val keyStoreFile: File

    data class FileBasedConfig(val file: String, override val password: String?, override val alias: String?) : KeyStoreConfiguration() {
        override val keyStoreFile: File get() = File(file)
    }

    data class DirectoryBasedConfig(val directory: String, override val password: String?, override val alias: String?) :
        KeyStoreConfiguration() {
        override val keyStoreFile: File get() = File(directory, "ralraro.jks")
    }
}

data class HttpsConfiguration(
    val keyStore: KeyStoreConfiguration,
    val keyStorePassword: String? = null,
    val mtlsEnabled: Boolean? = null,
) {
    val storePassword: String get() = keyStorePassword ?: DEFAULT_PASSWORD
    val keyAlias: String get() = keyStore.alias ?: DEFAULT_ALIAS

    /** A folder key store that does not exist yet gets a new self-signed key for localhost, made with the JDK's keytool. */
    fun prepareListenerKeyStore() {
        val file = keyStore.keyStoreFile
        if (keyStore !is KeyStoreConfiguration.DirectoryBasedConfig || file.exists()) return
        file.parentFile.mkdirs()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-keystore", file.path, "-storetype", "JKS", "-storepass", storePassword,
            "-keypass", keyStore.password ?: storePassword, "-alias", keyAlias, "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "365", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
        ).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "Could not create the key store ${file.path}: $output" }
    }

    companion object {
        const val DEFAULT_ALIAS = "ralraroproxy"
        const val DEFAULT_PASSWORD = "forgotten"
    }
}

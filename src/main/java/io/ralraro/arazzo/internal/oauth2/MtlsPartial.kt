/* The mTLS key store of a security profile: a key store file or a certificate folder, and its password. */
package io.ralraro.arazzo.internal.oauth2

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.internal.config.profile.ConfigException
import io.ralraro.core.config.HttpsConfiguration
import io.ralraro.core.config.KeyStoreConfiguration

data class MtlsPartial(
    @JsonProperty("keyStore") val keyStore: KeyStorePartial? = null,
    @JsonProperty("password") val password: String? = null,
) {
    data class KeyStorePartial(
        @JsonProperty("keyStoreLocation") val keyStoreLocation: String? = null,
        @JsonProperty("certificateDirectory") val certificateDirectory: String? = null,
        @JsonProperty("password") val password: String? = null,
        @JsonProperty("alias") val alias: String? = null,
    )

    /**
     * This object's values win field by field and other only fills the gaps. Key stores are merged
     * field by field only when both are present; otherwise whichever one is non-null is kept.
     * Example: this has keyStore(location "a.jks") and other has keyStore(location "b.jks", alias
     * "x"); the result is keyStore(location "a.jks", alias "x").
     */
    fun merge(other: MtlsPartial): MtlsPartial = MtlsPartial(
        keyStore = if (keyStore == null || other.keyStore == null) keyStore ?: other.keyStore else KeyStorePartial(
            keyStore.keyStoreLocation ?: other.keyStore.keyStoreLocation,
            keyStore.certificateDirectory ?: other.keyStore.certificateDirectory,
            keyStore.password ?: other.keyStore.password,
            keyStore.alias ?: other.keyStore.alias,
        ),
        password = password ?: other.password,
    )

    fun toHttpsConfiguration(): HttpsConfiguration {
        val store = keyStore
        /**
         * A key store file wins over a certificate directory when both are set, and a blank value
         * counts as missing. The key store's own password and alias go into the key store
         * configuration, while the outer password is passed to HttpsConfiguration on its own.
         */
        val config = when {
            !store?.keyStoreLocation.isNullOrBlank() -> KeyStoreConfiguration.FileBasedConfig(store!!.keyStoreLocation!!, store.password, store.alias)
            !store?.certificateDirectory.isNullOrBlank() -> KeyStoreConfiguration.DirectoryBasedConfig(store!!.certificateDirectory!!, store.password, store.alias)
            else -> throw ConfigException("security.mtls.keyStoreLocation or certificateDirectory is required")
        }
        /**
         * mTLS is always switched on for a configuration built here.
         */
        return HttpsConfiguration(config, password, mtlsEnabled = true)
    }
}

/*
 * The public address of the studio's proxy when it is reached through another host, for example a
 * container's published name: the setting RALRARO_PROXY_HOST (system property or environment).
 */
package io.ralraro.studio.internal.config

import io.ralraro.core.utilities.Flags

object ProxyHostConfig {
    fun configuredHost(): String? = Flags.getStringValue("RALRARO_PROXY_HOST")
}

/*
 * Serializable proxy-settings validation result mapping string keys to error messages, empty by
 * default.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class ProxySettingsValidation(
    val errors: Map<String, String> = emptyMap()
)

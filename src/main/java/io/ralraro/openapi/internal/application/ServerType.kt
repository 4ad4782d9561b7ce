/*
 * Maps the `--server-type` option onto mock run option types. A missing value means stateless, and
 * any other unknown value throws.
 */
package io.ralraro.openapi.internal.application

import io.ralraro.core.config.v3.components.runOptions.RunOptionType

/**
 * OpenAPI server behaviour chosen with `--server-type`.
 */
enum class ServerType(
    val value: String,
    val runOptionType: RunOptionType,
) {
    STATELESS("stateless", RunOptionType.MOCK),
    STATEFUL("stateful", RunOptionType.STATEFUL_MOCK);

    companion object {
        fun fromValue(value: String?): ServerType {
            if (value == null) return STATELESS
            // Matching is exact and case-sensitive, so "Stateful" is rejected.
            return entries.firstOrNull { it.value == value }
                ?: throw IllegalArgumentException("OpenAPI server type must be stateful or stateless.")
        }
    }
}

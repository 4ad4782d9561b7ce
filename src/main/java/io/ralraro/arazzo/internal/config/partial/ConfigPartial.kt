/*
 * A partly filled profile that may extend a parent profile (by name), merges with it and, once
 * merged, is turned into its config C.
 */
package io.ralraro.arazzo.internal.config.partial

import io.ralraro.arazzo.internal.oauth.SecurityConfig

interface ConfigPartial<C, P> {
    val parentProfileName: String?
    fun merge(other: P): P
    fun toSecurityConfig(): C
}

typealias Partial<P> = ConfigPartial<SecurityConfig, P>

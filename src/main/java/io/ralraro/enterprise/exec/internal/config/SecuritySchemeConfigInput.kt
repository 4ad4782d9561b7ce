/*
 * Carries one security-scheme update request for a target service and specification.
 */
package io.ralraro.enterprise.exec.internal.config

data class SecuritySchemeConfigInput(
    val target: FilterTarget,
    val specificationIdOrPath: String,
    val schemeName: String,
    val type: String,
    val token: String,
)

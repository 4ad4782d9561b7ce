package io.ralraro.enterprise.exec.internal.config

/**
 * The four security scheme type names treated as supported.
 */
val supportedSecuritySchemeTypes = setOf("oauth2", "basicAuth", "bearer", "apiKey")

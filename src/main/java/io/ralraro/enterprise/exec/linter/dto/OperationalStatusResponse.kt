/*
 * The /status body: readiness, server version, the request token's id and time, the licence, the
 * Insights queue and the cached configs.
 */
package io.ralraro.enterprise.exec.linter.dto

data class OperationalStatusResponse(
    val status: String,
    val version: String,
    val tokenId: String,
    val tokenExpiresAt: String,
    val license: LicenseStatusResponse,
    val insights: InsightsStatusResponse,
    val configs: List<ConfigMetadataResponse>,
)

/*
 * Holds the lint server's startup settings: JWT, permitted config repositories and spec download
 * hosts, retry and queue policies, optional TLS and the spec size cap.
 */
package io.ralraro.enterprise.exec.internal.insights

import java.net.URI

data class LintServerStartupSettings(
    val jwt: JwtStartupSettings?,
    val allowedConfigRepoUrls: List<URI>,
    val allowedSpecDownloadHosts: List<String>,
    val insightsRetryPolicy: InsightsRetryPolicy,
    /**
     * Maximum accepted codepoint count for a single spec text; must lie in 1..26214400 (25 MB).
     */
    val maxSpecCodePoints: Int = 26214400,
    val insightsQueue: InsightsQueueSettings = InsightsQueueSettings(),
    val tls: TlsConfig? = null,
) {
    /**
     * require throws IllegalArgumentException, so a value of 0 or 26214401 fails construction.
     */
    init {
        require(maxSpecCodePoints in 1..26214400) { "--max-spec-char-size must be a positive integer no greater than 26214400 (25 MB)." }
    }
}

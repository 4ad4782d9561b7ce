/*
 * Records a cached config's repo, branch, commit, path, staleness and its most recent refresh
 * failure, if any.
 */
package io.ralraro.enterprise.exec.internal.insights

import java.time.Instant

data class CachedConfigMetadata(
    val repoUrl: String,
    val branch: String,
    val commitSha: String?,
    val configPath: String,
    val stale: Boolean,
    val lastRefreshFailure: String?,
    val lastRefreshFailureAt: Instant? = null
)

/*
 * Keys a cache by repository URL and branch; equality compares both.
 */
package io.ralraro.enterprise.exec.internal.insights

data class ConfigRepositoryCacheKey(
    val repositoryUrl: String,
    val branch: String,
)

/*
 * A linter config loaded from a config repository, with the commit, branch and repository-relative
 * path it was read from.
 */
package io.ralraro.enterprise.exec.internal.insights

import io.ralraro.linter.api.Config

data class LintConfigSource(
    private val config: Config,
    val commitSha: String?,
    val branch: String,
    val configPath: String,
) {
    fun linterConfig(): Config = config
}

/*
 * Describes one lint job: the spec text, its path, a profile and optional repository details.
 */
package io.ralraro.linter.api

data class LintRequest(
    val source: String,
    val sourcePath: String,
    val profile: String,
    val repositoryUrl: String? = null,
    val repositoryBranch: String? = null,
)

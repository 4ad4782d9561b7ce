/*
 * Where a lint batch's config came from: the config repository, branch, commit and the config
 * file's path inside the repository.
 */
package io.ralraro.enterprise.exec.linter.dto

data class LintConfigProvenanceHttpResponse(
    val repoUrl: String,
    val branch: String,
    val commitSha: String?,
    val configPath: String,
)

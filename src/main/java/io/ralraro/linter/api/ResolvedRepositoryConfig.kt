/*
 * A config loaded from a config repository, with the branch, the commit it was read at and its
 * path inside the repository.
 */
package io.ralraro.linter.api

data class ResolvedRepositoryConfig(
    val config: Config,
    val resolvedBranch: String,
    val configRepositoryHeadCommitSha: String,
    val configSpecPath: String,
)

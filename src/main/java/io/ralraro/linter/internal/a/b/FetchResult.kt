/*
 * The outcome of fetching a config repository: the checkout, the config file in it, whether the
 * checkout changed (a clone or a moved HEAD), the branch and the commit at HEAD.
 */
package io.ralraro.linter.internal.a.b

import java.nio.file.Path

data class FetchResult(
    val repositoryDirectory: Path,
    val configFile: Path,
    val isStale: Boolean,
    val gitBranch: String,
    val headCommitSha: String,
)

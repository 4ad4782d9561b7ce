package io.ralraro.enterprise.exec.internal.dependencytool

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Input arguments locating a repository: an optional [repoDir], [targetPath] and [baseBranch].
 */
internal class RepoTargetArgs @JsonCreator constructor(
    @param:JsonProperty("repoDir") val repoDir: String? = null,
    @param:JsonProperty("targetPath") val targetPath: String? = null,
    @param:JsonProperty("baseBranch") val baseBranch: String? = null
)

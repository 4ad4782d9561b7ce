/*
 * Top-level lint batch request body: Git configuration and repository details are required, and CI
 * context is optional and defaults to null.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class LintBatchHttpRequest @JsonCreator constructor(
    @JsonProperty("config") val config: LintBatchConfigRequest,
    @JsonProperty("repository") val repository: LintBatchRepositoryRequest,
    @JsonProperty("ci") val ci: LintBatchCiRequest? = null,
)

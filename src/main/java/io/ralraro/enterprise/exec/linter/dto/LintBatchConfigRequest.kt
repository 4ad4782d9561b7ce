/*
 * Wraps a lint batch's Git source settings under a single "git" key.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class LintBatchConfigRequest @JsonCreator constructor(
    @JsonProperty("git") val git: LintBatchGitRequest,
)

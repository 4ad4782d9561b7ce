/*
 * Git repository location for a lint batch, with an optional branch and access token.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class LintBatchGitRequest @JsonCreator constructor(
    @JsonProperty("url") val url: String,
    @JsonProperty("branch") val branch: String? = null,
    @JsonProperty("token") val token: String? = null,
) {
    /**
     * Leaves out url and masks token, so printing or logging this object never shows the
     * credential.
     */
    override fun toString(): String {
        return "LintBatchGitRequest(branch=$branch, token=***)"
    }
}

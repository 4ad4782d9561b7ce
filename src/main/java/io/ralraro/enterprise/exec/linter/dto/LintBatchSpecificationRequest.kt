/*
 * One specification of a lint batch request: its id and path in the repository, the URL the server
 * downloads it from, and an optional lint profile.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class LintBatchSpecificationRequest @JsonCreator constructor(
    @JsonProperty("id") val id: String,
    @JsonProperty("path") val path: String,
    @JsonProperty("downloadUrl") val downloadUrl: String? = null,
    @JsonProperty("profile") val profile: String? = null,
)

/*
 * The repository part of a lint batch request: its id, optional name, URL and branch, and the
 * specifications to lint.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class LintBatchRepositoryRequest @JsonCreator constructor(
    @JsonProperty("id") val id: String,
    @JsonProperty("name") val name: String? = null,
    @JsonProperty("url") val url: String,
    @JsonProperty("branch") val branch: String,
    @JsonProperty("specifications") val specifications: List<LintBatchSpecificationRequest>,
)

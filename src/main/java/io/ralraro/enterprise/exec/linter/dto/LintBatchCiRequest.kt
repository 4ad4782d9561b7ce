/*
 * CI context for a lint batch: a required build id, a run attempt held as a string, and optional
 * string metadata.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class LintBatchCiRequest @JsonCreator constructor(
    @JsonProperty("buildId") val buildId: String,
    @JsonProperty("runAttempt") val runAttempt: String = "1",
    @JsonProperty("metadata") val metadata: Map<String, String>? = null,
)

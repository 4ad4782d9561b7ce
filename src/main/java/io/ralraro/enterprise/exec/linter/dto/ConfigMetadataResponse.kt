/*
 * Describes where the loaded configuration came from, whether it is stale, and the last refresh
 * failure if one is recorded; Jackson builds it through the annotated constructor.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * NON_NULL drops a null lastRefreshFailure, but the getter-level ALWAYS rule keeps commitSha in
 * the output as null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public data class ConfigMetadataResponse
    @JsonCreator
    constructor(
        @param:JsonProperty("repoUrl") @field:JsonProperty("repoUrl") val repoUrl: String,
        @param:JsonProperty("branch") @field:JsonProperty("branch") val branch: String,
        @param:JsonProperty("commitSha") @field:JsonProperty("commitSha") @get:JsonInclude(JsonInclude.Include.ALWAYS) val commitSha: String?,
        @param:JsonProperty("configPath") @field:JsonProperty("configPath") val configPath: String,
        @param:JsonProperty("stale") @field:JsonProperty("stale") val stale: Boolean,
        @param:JsonProperty("lastRefreshFailure") @field:JsonProperty("lastRefreshFailure") val lastRefreshFailure: SafeStatusFailureResponse?
)

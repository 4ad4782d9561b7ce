/*
 * A health check body with a required status string and an optional code.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A null code is left out of the JSON, so an instance built with the default code serializes with
 * status only.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public data class HealthStatusResponse
    @JsonCreator
    constructor(
        @param:JsonProperty("status") @field:JsonProperty("status") val status: String,
        @param:JsonProperty("code") @field:JsonProperty("code") val code: String? = null
)

/*
 * The lint server's error body, read and written by Jackson: the @JsonCreator constructor binds
 * each JSON property through its @param annotation, and the @field annotations give the same names
 * on output.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A null details list or a null upstreamStatus is left out of the output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public data class ApiErrorResponse
    @JsonCreator
    constructor(
        @param:JsonProperty("code") @field:JsonProperty("code") val code: String,
        @param:JsonProperty("message") @field:JsonProperty("message") val message: String,
        @param:JsonProperty("requestId") @field:JsonProperty("requestId") val requestId: String,
        @param:JsonProperty("details") @field:JsonProperty("details") val details: List<ApiErrorDetail>? = null,
        @param:JsonProperty("upstreamStatus") @field:JsonProperty("upstreamStatus") val upstreamStatus: Int? = null
)

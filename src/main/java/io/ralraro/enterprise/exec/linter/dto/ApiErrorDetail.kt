/*
 * An immutable pair of a field name and a message; both are non-null, so JSON missing either one
 * cannot be built through this constructor.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

public data class ApiErrorDetail
    @JsonCreator
    constructor(
        @param:JsonProperty("field") @field:JsonProperty("field") val field: String,
        @param:JsonProperty("message") @field:JsonProperty("message") val message: String
    )

/*
 * Jackson-mapped request body carrying one specsDir, with a default used when absent.
 */
package io.ralraro.openapi.internal.application.vs.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class SpecDirectoryRegistrationRequest(
    @JsonProperty("specsDir") val specsDir: String = ""
)

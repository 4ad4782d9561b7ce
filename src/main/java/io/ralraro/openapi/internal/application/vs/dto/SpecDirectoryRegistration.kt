/*
 * Jackson-mapped record pairing a spec directory with the spec paths it holds.
 */
package io.ralraro.openapi.internal.application.vs.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class SpecDirectoryRegistration(
    @JsonProperty("specsDir") val specsDir: String,
    @JsonProperty("specPaths") val specPaths: List<String>
)

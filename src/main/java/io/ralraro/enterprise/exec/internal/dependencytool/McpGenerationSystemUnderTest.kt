/*
 * Identifies the system under test by its specification path and base URL, both required non-null
 * strings bound from JSON.
 */
package io.ralraro.enterprise.exec.internal.dependencytool

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class McpGenerationSystemUnderTest @JsonCreator constructor(
    @param:JsonProperty("specificationPath") @field:JsonProperty("specificationPath") val specificationPath: String,
    @param:JsonProperty("baseUrl") @field:JsonProperty("baseUrl") val baseUrl: String,
)

/*
 * Holds one resource update read from JSON. The JSON key "for" maps to target on both constructor
 * and field, and every absent property stays null.
 */
package io.ralraro.openapi.internal.stateful

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode

data class ResourceUpdate(
    @param:JsonProperty("for") @field:JsonProperty("for") val target: String? = null,
    @param:JsonProperty("usingRequest") @field:JsonProperty("usingRequest") val usingRequest: String? = null,
    @param:JsonProperty("usingValue") @field:JsonProperty("usingValue") val usingValue: JsonNode? = null,
)

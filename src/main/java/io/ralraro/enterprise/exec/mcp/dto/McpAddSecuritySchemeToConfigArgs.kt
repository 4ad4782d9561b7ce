/*
 * Holds the arguments for adding a security scheme to a config, bound from JSON by Jackson. Every
 * field is a non-null String, so a payload missing any key fails when the constructor runs.
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class McpAddSecuritySchemeToConfigArgs @JsonCreator constructor(
    @param:JsonProperty("configPath") @field:JsonProperty("configPath") val configPath: String,
    @param:JsonProperty("serviceName") @field:JsonProperty("serviceName") val serviceName: String,
    @param:JsonProperty("specificationIdOrPath") @field:JsonProperty("specificationIdOrPath") val specificationIdOrPath: String,
    @param:JsonProperty("schemeName") @field:JsonProperty("schemeName") val schemeName: String,
    @param:JsonProperty("type") @field:JsonProperty("type") val type: String,
    @param:JsonProperty("token") @field:JsonProperty("token") val token: String,
    @param:JsonProperty("expectedConfigIdentity") @field:JsonProperty("expectedConfigIdentity") val expectedConfigIdentity: String
)

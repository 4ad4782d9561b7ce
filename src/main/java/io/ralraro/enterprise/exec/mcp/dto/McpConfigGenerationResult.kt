/*
 * The result of generate_config: the created config, its identity before and after, the config
 * version and validation state, warnings and diagnostics.
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Every property is named on both the constructor parameter and the field, so Jackson reads and
 * writes the same keys. configIdentityBefore, configIdentity and configVersion carry
 * Include.ALWAYS, so they appear as null instead of being left out, even when the mapper omits
 * nulls. status is written as the lowercase text of McpConfigGenerationStatus.
 */
data class McpConfigGenerationResult(
    @param:JsonProperty("contractVersion") @field:JsonProperty("contractVersion") val contractVersion: String,
    @param:JsonProperty("operation") @field:JsonProperty("operation") val operation: String,
    @param:JsonProperty("status") @field:JsonProperty("status") val status: McpConfigGenerationStatus,
    @param:JsonProperty("configPath") @field:JsonProperty("configPath") val configPath: String,
    @param:JsonProperty("configIdentityBefore") @field:JsonInclude(JsonInclude.Include.ALWAYS) @field:JsonProperty("configIdentityBefore") val configIdentityBefore: String?,
    @param:JsonProperty("configIdentity") @field:JsonInclude(JsonInclude.Include.ALWAYS) @field:JsonProperty("configIdentity") val configIdentity: String?,
    @param:JsonProperty("configVersion") @field:JsonInclude(JsonInclude.Include.ALWAYS) @field:JsonProperty("configVersion") val configVersion: Int?,
    @param:JsonProperty("validationStatus") @field:JsonProperty("validationStatus") val validationStatus: String,
    @param:JsonProperty("warnings") @field:JsonProperty("warnings") val warnings: List<String>,
    @param:JsonProperty("diagnostics") @field:JsonProperty("diagnostics") val diagnostics: List<String>,
)

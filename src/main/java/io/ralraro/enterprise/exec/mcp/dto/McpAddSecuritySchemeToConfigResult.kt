/*
 * Carries the result of adding a security scheme to a config. toStructuredContent turns it into a
 * plain string-keyed map using the mapper and map type that AddSecuritySchemeResults supplies.
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.enterprise.exec.internal.mcpresults.AddSecuritySchemeResults

/**
 * contractVersion and operation have defaults, so callers set only status and the outcome data.
 * The three nullable identity and version fields use Include.ALWAYS, so they are written as
 * explicit nulls rather than dropped even when the mapper omits nulls.
 */
data class McpAddSecuritySchemeToConfigResult(
    @param:JsonProperty("contractVersion") @field:JsonProperty("contractVersion") val contractVersion: String = "1",
    @param:JsonProperty("operation") @field:JsonProperty("operation") val operation: String = "add_security_scheme_to_config",
    @param:JsonProperty("status") @field:JsonProperty("status") val status: McpAddSecuritySchemeToConfigStatus,
    @param:JsonProperty("configPath") @field:JsonProperty("configPath") val configPath: String,
    @param:JsonProperty("configIdentityBefore") @field:JsonInclude(JsonInclude.Include.ALWAYS) @field:JsonProperty("configIdentityBefore") val configIdentityBefore: String?,
    @param:JsonProperty("configIdentity") @field:JsonInclude(JsonInclude.Include.ALWAYS) @field:JsonProperty("configIdentity") val configIdentity: String?,
    @param:JsonProperty("configVersion") @field:JsonInclude(JsonInclude.Include.ALWAYS) @field:JsonProperty("configVersion") val configVersion: Int?,
    @param:JsonProperty("validationStatus") @field:JsonProperty("validationStatus") val validationStatus: String,
    @param:JsonProperty("warnings") @field:JsonProperty("warnings") val warnings: List<String>,
    @param:JsonProperty("diagnostics") @field:JsonProperty("diagnostics") val diagnostics: List<String>
) {
    fun toStructuredContent(): Map<String, Any?> {
        return AddSecuritySchemeResults.objectMapper.convertValue(this, AddSecuritySchemeResults.stringObjectMapType)
    }
}

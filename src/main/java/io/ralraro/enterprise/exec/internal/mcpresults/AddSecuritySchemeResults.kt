/*
 * Builds the result objects that an MCP tool returns after adding a security scheme to a config
 * file, and loads the JSON Schema that describes them. A success result records ADDED or UNCHANGED
 * with the config file's canonical path and status valid. An error result carries a single error
 * message, a null schema version and not_validated. The shared Jackson mapper and map type turn
 * the schema resource into a string-keyed map.
 */
package io.ralraro.enterprise.exec.internal.mcpresults

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import io.ralraro.enterprise.exec.mcp.dto.McpAddSecuritySchemeToConfigResult
import io.ralraro.enterprise.exec.mcp.dto.McpAddSecuritySchemeToConfigStatus
import java.io.File

object AddSecuritySchemeResults {
    val objectMapper = ObjectMapper().registerModule(KotlinModule.Builder().build())
    val stringObjectMapType =
        objectMapper.typeFactory.constructMapType(Map::class.java, String::class.java, Any::class.java)

    /**
     * Reads the bundled schema from the classpath; a missing resource throws
     * IllegalArgumentException through requireNotNull, and use closes the stream.
     */
    fun loadSchema(): Map<String, Any> {
        return requireNotNull(javaClass.getResourceAsStream("/mcp/results/add-security-scheme-to-config.schema.json")) {
            "Missing MCP add security scheme JSON Schema resource"
        }.use { input -> objectMapper.convertValue(objectMapper.readTree(input), stringObjectMapType) }
    }

    fun buildResult(
        configFile: File,
        configIdentityBefore: String,
        configIdentity: String,
        added: Boolean,
        warnings: List<String>,
    ): McpAddSecuritySchemeToConfigResult = McpAddSecuritySchemeToConfigResult(
        status = if (added) McpAddSecuritySchemeToConfigStatus.ADDED else McpAddSecuritySchemeToConfigStatus.UNCHANGED,
        configPath = configFile.canonicalPath,
        configIdentityBefore = configIdentityBefore,
        configIdentity = configIdentity,
        configVersion = 3,
        validationStatus = "valid",
        warnings = warnings,
        diagnostics = emptyList(),
    )

    fun buildErrorResult(
        path: String,
        error: String,
        configIdentityBefore: String? = null,
        configIdentity: String? = configIdentityBefore,
    ): McpAddSecuritySchemeToConfigResult = McpAddSecuritySchemeToConfigResult(
        status = McpAddSecuritySchemeToConfigStatus.ERROR,
        configPath = path,
        configIdentityBefore = configIdentityBefore,
        configIdentity = configIdentity,
        configVersion = null,
        validationStatus = "not_validated",
        warnings = emptyList(),
        diagnostics = listOf(error),
    )
}

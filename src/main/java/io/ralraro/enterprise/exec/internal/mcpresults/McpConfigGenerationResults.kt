/*
 * Builds the results that an MCP generate_config call returns and loads their JSON Schema. A
 * success result always reports CREATED with the canonical config path and status valid. An error
 * result reports ERROR, the path as given, a null schema version and not_run, and keeps any
 * warnings.
 */
package io.ralraro.enterprise.exec.internal.mcpresults

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import io.ralraro.enterprise.exec.mcp.dto.McpConfigGenerationResult
import io.ralraro.enterprise.exec.mcp.dto.McpConfigGenerationStatus
import java.io.File

object McpConfigGenerationResults {
    val objectMapper = ObjectMapper().registerModule(KotlinModule.Builder().build())
    val stringObjectMapType =
        objectMapper.typeFactory.constructMapType(Map::class.java, String::class.java, Any::class.java)

    /**
     * Throws IllegalArgumentException if the schema resource is absent; use closes the stream
     * after parsing.
     */
    fun loadSchema(): Map<String, Any> {
        return requireNotNull(javaClass.getResourceAsStream("/mcp/results/config-generation.schema.json")) {
            "Missing MCP config generation JSON Schema resource"
        }.use { input -> objectMapper.convertValue(objectMapper.readTree(input), stringObjectMapType) }
    }

    /**
     * name may be null and passes into the result unchanged.
     */
    fun buildResult(
        configFile: File,
        name: String?,
        specPath: String,
        warnings: List<String>,
    ): McpConfigGenerationResult = McpConfigGenerationResult(
        "1",
        "generate_config",
        McpConfigGenerationStatus.CREATED,
        configFile.canonicalPath,
        name,
        specPath,
        3,
        "valid",
        warnings,
        emptyList(),
    )

    fun buildErrorResult(
        path: String,
        error: String,
        name: String? = null,
        specPath: String? = name,
        warnings: List<String> = emptyList(),
    ): McpConfigGenerationResult = McpConfigGenerationResult(
        "1",
        "generate_config",
        McpConfigGenerationStatus.ERROR,
        path,
        name,
        specPath,
        null,
        "not_run",
        warnings,
        listOf(error),
    )
}

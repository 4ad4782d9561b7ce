/*
 * Builds the results that an MCP add_dependency_to_config call returns and loads their JSON Schema
 * from the classpath. Both builders fill the result positionally, leading with result version "1"
 * and the tool name. A success result gives ADDED or UNCHANGED with the canonical config path and
 * status valid. An error result keeps the caller's path as given, with a null schema version,
 * not_validated and a one-element error list.
 */
package io.ralraro.enterprise.exec.internal.mcpresults

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import io.ralraro.enterprise.exec.mcp.dto.McpConfigDependencyResult
import io.ralraro.enterprise.exec.mcp.dto.McpConfigDependencyStatus
import java.io.File

object McpConfigDependencyResults {
    val objectMapper = ObjectMapper().registerModule(KotlinModule.Builder().build())
    val stringObjectMapType =
        objectMapper.typeFactory.constructMapType(Map::class.java, String::class.java, Any::class.java)

    fun loadSchema(): Map<String, Any> {
        return requireNotNull(javaClass.getResourceAsStream("/mcp/results/config-dependency.schema.json")) {
            "Missing MCP config dependency JSON Schema resource"
        }.use { input -> objectMapper.convertValue(objectMapper.readTree(input), stringObjectMapType) }
    }

    /**
     * canonicalPath resolves the file against the working directory, drops . and .. segments, and
     * can throw IOException.
     */
    fun buildResult(
        configFile: File,
        dependency: String,
        specPath: String,
        added: Boolean,
        warnings: List<String>,
    ): McpConfigDependencyResult = McpConfigDependencyResult(
        "1",
        "add_dependency_to_config",
        if (added) McpConfigDependencyStatus.ADDED else McpConfigDependencyStatus.UNCHANGED,
        configFile.canonicalPath,
        dependency,
        specPath,
        3,
        "valid",
        warnings,
        emptyList(),
    )

    /**
     * Warnings given by the caller are passed through even on error.
     */
    fun buildErrorResult(
        path: String,
        error: String,
        configPath: String? = null,
        specPath: String? = configPath,
        warnings: List<String> = emptyList(),
    ): McpConfigDependencyResult = McpConfigDependencyResult(
        "1",
        "add_dependency_to_config",
        McpConfigDependencyStatus.ERROR,
        path,
        configPath,
        specPath,
        null,
        "not_validated",
        warnings,
        listOf(error),
    )
}

/*
 * Exposes the MCP tool check_license: it takes no arguments and answers with LicenseChecker's result
 * {contractVersion, status, remedy}, as JSON text and as structured content.
 */
package io.ralraro.enterprise.exec.internal.dependencytool

import application.mcp.server.toolSchema
import com.fasterxml.jackson.databind.ObjectMapper
import io.modelcontextprotocol.server.McpServerFeatures
import io.modelcontextprotocol.spec.McpSchema

internal class LicenseCheckTool {
    fun toolSpecification(): McpServerFeatures.SyncToolSpecification {
        val tool = McpSchema.Tool.builder()
            .name("check_license")
            .description("Report whether the MCP server environment has a usable Ralraro Enterprise license, and what to do if not.")
            .inputSchema(toolSchema(emptyMap(), emptyList()))
            .build()
        return McpServerFeatures.SyncToolSpecification.builder()
            .tool(tool)
            .callHandler { _, _ ->
                val result = LicenseChecker.checkLicense().toMap()
                McpSchema.CallToolResult.builder()
                    .addTextContent(ObjectMapper().writeValueAsString(result))
                    .structuredContent(result)
                    .build()
            }
            .build()
    }
}

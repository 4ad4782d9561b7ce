/*
 * The MCP tools of this product: adding a dependency or a security scheme to a version 3 config,
 * checking the license, generating a config, starting and stopping a mock server and running tests.
 */
package io.ralraro.enterprise.exec.internal.mcp

import io.modelcontextprotocol.server.McpServerFeatures
import io.ralraro.enterprise.exec.internal.dependencytool.AddDependencyTool
import io.ralraro.enterprise.exec.internal.dependencytool.AddSecuritySchemeTool
import io.ralraro.enterprise.exec.internal.dependencytool.GenerateConfigTool
import io.ralraro.enterprise.exec.internal.dependencytool.LicenseCheckTool
import io.ralraro.enterprise.exec.internal.mockserver.lifecycle.StartMockServerTool
import io.ralraro.enterprise.exec.internal.mockserver.lifecycle.StopMockServerTool
import io.ralraro.enterprise.exec.internal.testrun.RunTestsTool

class ToolProvider {
    fun tools(): List<McpServerFeatures.SyncToolSpecification> = listOf(
        AddDependencyTool().toolSpecification(),
        AddSecuritySchemeTool().syncToolSpecification(),
        LicenseCheckTool().toolSpecification(),
        GenerateConfigTool().toolSpecification(),
        StartMockServerTool().toolSpecification(),
        StopMockServerTool().toolSpecification(),
        RunTestsTool().toolSpecification(),
    )
}

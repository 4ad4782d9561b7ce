/*
 * Implements McpToolProvider by returning the delegate's tools unchanged; the constructor lets a
 * different ToolProvider be supplied.
 */
package io.ralraro.enterprise.exec

import application.mcp.server.McpToolProvider
import io.modelcontextprotocol.server.McpServerFeatures
import io.ralraro.enterprise.exec.internal.mcp.ToolProvider

class RalraroEnterpriseMcpToolProvider(
    private val delegate: ToolProvider = ToolProvider()
) : McpToolProvider {
    override fun tools(): List<McpServerFeatures.SyncToolSpecification> = delegate.tools()
}

/* Stand-in for the outside library package application.mcp.server (tool registry): written from this project's callers,
 * called members only. A service-loaded source of MCP tools, and helpers that build a tool's JSON input schema. */
package application.mcp.server

import io.modelcontextprotocol.server.McpServerFeatures
import io.modelcontextprotocol.spec.McpSchema

/** Registered in META-INF/services; the `mcp` command serves the tools of every provider found. */
interface McpToolProvider {
    fun tools(): List<McpServerFeatures.SyncToolSpecification>
}

fun stringProperty(description: String): Map<String, Any> = mapOf("type" to "string", "description" to description)

/** An object schema with the given properties, of which [required] must be present, and no others. */
fun toolSchema(properties: Map<String, Any>, required: List<String>): McpSchema.JsonSchema =
    McpSchema.JsonSchema("object", properties, required, false, null, null)

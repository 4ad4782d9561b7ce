/* Stand-in for the outside library package application.mcp.server (the `mcp` command): written from this project's
 * callers and the banner rule that names `mcp`. Serves the tools of every registered McpToolProvider over stdio with the
 * MCP SDK until standard input ends; anything else printed to stdout is sent to stderr to keep the JSON-RPC stream clean.
 * Tool results are checked against their output schemas with the networknt validator on the classpath (the SDK's own
 * validator needs a newer networknt release). */
package application.mcp.server

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.networknt.schema.SchemaRegistry
import com.networknt.schema.SpecificationVersion
import io.modelcontextprotocol.json.McpJsonDefaults
import io.modelcontextprotocol.json.schema.JsonSchemaValidator
import io.modelcontextprotocol.json.schema.JsonSchemaValidator.ValidationResponse
import io.modelcontextprotocol.server.McpServer
import io.modelcontextprotocol.server.transport.StdioServerTransportProvider
import io.modelcontextprotocol.spec.McpSchema
import io.ralraro.ralraro.core.VersionInfo
import java.io.FilterInputStream
import java.util.ServiceLoader
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import picocli.CommandLine

@CommandLine.Command(name = "mcp", description = ["Serve the MCP tools over stdio."])
class McpCommand : Callable<Int> {
    override fun call(): Int {
        val stdout = System.out
        System.setOut(System.err)
        val ended = CountDownLatch(1)
        val input = object : FilterInputStream(System.`in`) {
            override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { if (it < 0) ended.countDown() }
        }
        val server = McpServer.sync(StdioServerTransportProvider(McpJsonDefaults.getMapper(), input, stdout))
            .serverInfo("ralraro", VersionInfo.version)
            .jsonSchemaValidator(OutputSchemaValidator)
            .capabilities(McpSchema.ServerCapabilities.builder().tools(false).build())
            .tools(ServiceLoader.load(McpToolProvider::class.java).flatMap { it.tools() })
            .build()
        ended.await()
        server.closeGracefully()
        return 0
    }
}

private object OutputSchemaValidator : JsonSchemaValidator {
    private val mapper = ObjectMapper()
    private val registry = SchemaRegistry.withDefaultDialect(SpecificationVersion.DRAFT_2020_12)

    override fun validate(schema: Map<String, Any>, content: Any): ValidationResponse {
        val node = mapper.valueToTree<JsonNode>(content)
        val errors = registry.getSchema(mapper.valueToTree<JsonNode>(schema)).validate(node)
        return if (errors.isEmpty()) ValidationResponse.asValid(mapper.writeValueAsString(node))
        else ValidationResponse.asInvalid("Structured content does not match the output schema: ${errors.joinToString { it.message }}")
    }
}

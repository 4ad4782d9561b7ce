/*
 * The MCP tools start_mock_server and stop_mock_server. Start builds a MockCommand from the config
 * and the given contracts, port, example folders and OpenAPI server type, runs it through a
 * MockServerRunner (its own thread, ready when its stubs are) and keeps it under its mockId until
 * stop closes it. Each answer is a mock-server result {contractVersion, operation, status, mockId,
 * state, diagnostics}, as JSON text and as structured content.
 */
package io.ralraro.enterprise.exec.internal.mockserver.lifecycle

import application.mcp.server.stringProperty
import application.mcp.server.toolSchema
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.modelcontextprotocol.server.McpServerFeatures
import io.modelcontextprotocol.spec.McpSchema
import io.ralraro.enterprise.exec.internal.dependencytool.ServerTypeProperties
import io.ralraro.enterprise.exec.internal.mock.MockCommand
import io.ralraro.enterprise.exec.mcp.dto.MockServerIdentity
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide registry shared by both tool classes; the running map is the only link between a
 * start call and the later stop call for the same mockId.
 */
internal object MockServers {
    private val running = ConcurrentHashMap<String, MockServerRunner>()
    private val mapper = ObjectMapper().registerKotlinModule()

    /**
     * The schema is read again each time a tool is built, and a missing resource fails with
     * IllegalArgumentException from requireNotNull rather than giving a null schema.
     */
    fun loadSchema(): Map<String, Any> = requireNotNull(javaClass.getResourceAsStream("/mcp/results/mock-server.schema.json")) {
        "Missing MCP mock server JSON Schema resource"
    }.use { input -> mapper.readValue(input, mapper.typeFactory.constructMapType(Map::class.java, String::class.java, Any::class.java)) }

    /**
     * All checks run before any command or runner is made, so a rejected request leaves nothing in
     * the registry.
     */
    fun start(args: StartMockServerArgs): MockServerRunner {
        require(args.mockId.isNotBlank()) { "mockId must be non-empty." }
        require(args.hasConfigPath() || args.hasOptionalSettings()) { "Provide configPath, or contractPaths, port or exampleDirectories." }
        // The path is kept only when hasConfigPath() holds and is made canonical here, so a
        // relative path is resolved against the server's working directory at start time.
        val options = InsightsReportOptionsWithConfig().apply { configPath = args.configPath?.takeIf { args.hasConfigPath() }?.let { File(it).canonicalPath } }
        val command = MockCommand(insightsOptions = options)
        // Contracts come first as positional arguments, then options; for example contractPaths
        // [a.yaml], port 9000 and exampleDirectories [ex] give a.yaml, --port=9000, --examples=ex.
        // A null port or server type adds nothing.
        command.parseArgs(
            args.contractPaths.orEmpty() +
                listOfNotNull(args.port?.let { "--port=$it" }, args.openapiServerType?.let { "--server-type=$it" }) +
                args.exampleDirectories.orEmpty().map { "--examples=$it" },
        )
        // onStop uses the two-argument remove, so it drops the entry only while the id still maps
        // to this runner and never a newer runner that reused the id.
        val runner = MockServerRunner(command, null, MockServerIdentity(args.mockId), onStop = { running.remove(it.identity.mockId, it) })
        // putIfAbsent reserves the id atomically before starting, so two concurrent starts with
        // one id cannot both run; the second gets IllegalArgumentException, which the tool turns
        // into an error result.
        require(running.putIfAbsent(args.mockId, runner) == null) { "Mock server '${args.mockId}' is already running." }
        // If start throws, the reservation is undone so the id can be used again, and the failure
        // is rethrown to the tool.
        try {
            runner.start()
        } catch (failure: Throwable) {
            running.remove(args.mockId, runner)
            throw failure
        }
        return runner
    }

    /** Stops the mock named mockId; a failure to stop or clean up is thrown. */
    fun stop(args: StopMockServerArgs): MockServerRunner {
        // The runner is not removed here; its entry leaves the map through the onStop callback
        // given at start.
        val runner = requireNotNull(running[args.mockId]) { "No mock server '${args.mockId}' is running." }
        // stop returns its failure instead of throwing it; rethrowing lets the tool report status
        // error.
        runner.stop()?.let { throw it }
        return runner
    }

    /**
     * status is the runner's state name on success and "error" when error is set; after a failed
     * start this gives status error, state null and diagnostics holding the one message.
     */
    fun result(operation: String, mockId: String, runner: MockServerRunner?, error: String? = null): Map<String, Any?> = mapOf(
        "contractVersion" to "1",
        "operation" to operation,
        "status" to if (error != null) "error" else runner?.stateName,
        "mockId" to mockId,
        "state" to runner?.stateName,
        "diagnostics" to listOfNotNull(error),
    )

    /**
     * Missing arguments become an empty map, so an absent mockId ends in a validation message
     * rather than a null dereference.
     */
    fun toolSpecification(tool: McpSchema.Tool, call: (Map<String, Any>) -> Map<String, Any?>): McpServerFeatures.SyncToolSpecification =
        McpServerFeatures.SyncToolSpecification.builder()
            .tool(tool)
            .callHandler { _, request ->
                val result = call(request.arguments() ?: emptyMap())
                // isError follows the status field, so the MCP error flag always matches the
                // structured content.
                McpSchema.CallToolResult.builder()
                    .addTextContent(mapper.writeValueAsString(result))
                    .structuredContent(result)
                    .isError(result["status"] == "error")
                    .build()
            }
            .build()

    /**
     * Jackson's convertValue reports a failed conversion as IllegalArgumentException, which the
     * tool handlers catch like any other Exception.
     */
    fun <T> convert(arguments: Map<String, Any>, type: Class<T>): T = mapper.convertValue(arguments, type)
}

internal class StartMockServerTool {
    fun toolSpecification(): McpServerFeatures.SyncToolSpecification {
        val tool = McpSchema.Tool.builder()
            .name("start_mock_server")
            .description("Start a Ralraro mock from a config's dependencies or from given contracts, and keep it running under mockId until stop_mock_server.")
            .inputSchema(
                toolSchema(
                    mapOf(
                        "mockId" to stringProperty("Caller-chosen id of the mock, used to stop it."),
                        "configPath" to stringProperty("Ralraro config whose dependencies are mocked. Relative paths use the server working directory."),
                        "contractPaths" to mapOf("type" to "array", "items" to stringProperty("Contract to mock."), "description" to "Contracts to mock instead of the config's dependencies."),
                        "port" to mapOf("type" to "integer", "description" to "Port the mock listens on."),
                        "exampleDirectories" to mapOf("type" to "array", "items" to stringProperty("Folder of example files.")),
                        "openapiServerType" to ServerTypeProperties.openApiServerType(),
                    ),
                    listOf("mockId"),
                ),
            ).outputSchema(MockServers.loadSchema())
            .build()
        return MockServers.toolSpecification(tool) { arguments ->
            val mockId = arguments["mockId"] as? String ?: ""
            // Each Exception becomes an error result rather than escaping the handler; a Throwable
            // that is not an Exception still propagates.
            try {
                MockServers.result("start_mock_server", mockId, MockServers.start(MockServers.convert(arguments, StartMockServerArgs::class.java)))
            } catch (exception: Exception) {
                MockServers.result("start_mock_server", mockId, null, exception.message ?: "Could not start the mock server.")
            }
        }
    }
}

internal class StopMockServerTool {
    fun toolSpecification(): McpServerFeatures.SyncToolSpecification {
        val tool = McpSchema.Tool.builder()
            .name("stop_mock_server")
            .description("Stop a mock started by start_mock_server.")
            .inputSchema(toolSchema(mapOf("mockId" to stringProperty("Id the mock was started with.")), listOf("mockId")))
            .outputSchema(MockServers.loadSchema())
            .build()
        return MockServers.toolSpecification(tool) { arguments ->
            val mockId = arguments["mockId"] as? String ?: ""
            try {
                MockServers.result("stop_mock_server", mockId, MockServers.stop(MockServers.convert(arguments, StopMockServerArgs::class.java)))
            } catch (exception: Exception) {
                MockServers.result("stop_mock_server", mockId, null, exception.message ?: "Could not stop the mock server.")
            }
        }
    }
}

/*
 * Exposes the MCP tool generate_config, which writes a new Ralraro v3 config for a system under test
 * and its named dependencies through generateConfig, the code behind `config generate`. The raw
 * arguments become McpGenerateConfigArgs; an existing config is replaced only with overwrite and
 * only while its bytes still have expectedConfigIdentity. Every outcome becomes an
 * McpConfigGenerationResult, returned both as JSON text and as structured content.
 */
package io.ralraro.enterprise.exec.internal.dependencytool

import application.mcp.server.stringProperty
import application.mcp.server.toolSchema
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.modelcontextprotocol.server.McpServerFeatures
import io.modelcontextprotocol.spec.McpSchema
import io.ralraro.enterprise.exec.internal.config.ConfigFileIdentity
import io.ralraro.enterprise.exec.internal.config.DependencyServerOverrides
import io.ralraro.enterprise.exec.internal.config.GeneratedDependency
import io.ralraro.enterprise.exec.internal.config.generateConfig
import io.ralraro.enterprise.exec.internal.mcpresults.McpConfigGenerationResults
import io.ralraro.enterprise.exec.mcp.dto.McpConfigGenerationResult
import io.ralraro.enterprise.exec.mcp.dto.McpConfigGenerationStatus
import java.io.File

/**
 * Each call to toolSpecification builds a new tool description. All calls to the tool go through
 * handleCall, which never throws, and then through generate.
 */
internal class GenerateConfigTool {
    /**
     * The Kotlin module lets Jackson build McpGenerateConfigArgs through its Kotlin constructor
     * when it converts the raw argument map.
     */
    private val objectMapper = ObjectMapper().registerKotlinModule()

    fun toolSpecification(): McpServerFeatures.SyncToolSpecification {
        // This is the schema of one entry in the dependencies array. Only name and
        // specificationPath are required. Both server types are listed, but generate refuses an
        // entry that gives both.
        val dependency = mapOf(
            "type" to "object",
            "properties" to mapOf(
                "name" to stringProperty("Stable dependency service name; letters, digits, '_' or '-', starting with a letter."),
                "specificationPath" to stringProperty("Readable local OpenAPI or Kafka AsyncAPI spec. Relative paths use the config's parent directory."),
                "baseUrl" to stringProperty("Optional OpenAPI dependency base URL."),
                "openapiServerType" to ServerTypeProperties.openApiServerType(),
                "asyncApiServerType" to ServerTypeProperties.asyncApiServerType(),
            ),
            "required" to listOf("name", "specificationPath"),
            "additionalProperties" to false,
        )
        // At the top level, only configPath and systemUnderTest are required. The output schema
        // comes from McpConfigGenerationResults, the same place that builds every result this tool
        // returns.
        val tool = McpSchema.Tool.builder()
            .name("generate_config")
            .description(
                "Generate a new Ralraro v3 config for one OpenAPI system under test and its named OpenAPI or Kafka AsyncAPI dependencies. " +
                    "An existing config is replaced only with overwrite and a matching expectedConfigIdentity.",
            )
            .inputSchema(
                toolSchema(
                    mapOf(
                        "configPath" to stringProperty("Path of the config to write. Relative paths use the server working directory."),
                        "expectedConfigIdentity" to stringProperty("SHA-256 of the existing config's bytes; required to overwrite one."),
                        "systemUnderTest" to mapOf(
                            "type" to "object",
                            "properties" to mapOf(
                                "specificationPath" to stringProperty("Readable local OpenAPI spec. Relative paths use the config's parent directory."),
                                "baseUrl" to stringProperty("Base URL the system under test is tested at."),
                            ),
                            "required" to listOf("specificationPath", "baseUrl"),
                            "additionalProperties" to false,
                        ),
                        "dependencies" to mapOf("type" to "array", "items" to dependency),
                        "dependencyHost" to stringProperty("Host the dependency mocks listen on (default: localhost)."),
                        "dependencyPort" to mapOf("type" to "integer", "description" to "Port the dependency mocks listen on (default: 8090)."),
                        "overwrite" to mapOf("type" to "boolean", "description" to "Replace an existing config (default: false)."),
                    ),
                    listOf("configPath", "systemUnderTest"),
                ),
            ).outputSchema(McpConfigGenerationResults.loadSchema())
            .build()

        // The handler ignores the exchange argument and answers from the request alone.
        return McpServerFeatures.SyncToolSpecification.builder()
            .tool(tool)
            .callHandler { _, request -> handleCall(request) }
            .build()
    }

    /**
     * Any exception thrown while binding or generating becomes an error result and is never thrown
     * on. The message of an IllegalArgumentException is passed to the caller, and Jackson's
     * convertValue also reports binding failures this way. Any other exception gets a fixed
     * message.
     */
    private fun handleCall(request: McpSchema.CallToolRequest): McpSchema.CallToolResult {
        // A request with no arguments is treated as an empty map.
        val arguments = request.arguments() ?: emptyMap()
        val result = try {
            generate(objectMapper.convertValue(arguments, McpGenerateConfigArgs::class.java))
        } catch (exception: Exception) {
            // The path in the error is the raw configPath argument, or an empty string when it is
            // missing or is not a string.
            McpConfigGenerationResults.buildErrorResult(
                arguments["configPath"] as? String ?: "",
                when (exception) {
                    is IllegalArgumentException -> exception.message ?: "Invalid generate_config arguments."
                    else -> "Could not generate a config from the supplied arguments."
                },
            )
        }
        // The result is converted to a map once. The text content and the structured content are
        // both made from that map, so they always agree.
        val structuredContent: Map<String, Any?> =
            McpConfigGenerationResults.objectMapper.convertValue(result, McpConfigGenerationResults.stringObjectMapType)
        return McpSchema.CallToolResult.builder()
            .addTextContent(McpConfigGenerationResults.objectMapper.writeValueAsString(structuredContent))
            .structuredContent(structuredContent)
            .isError(result.status == McpConfigGenerationStatus.ERROR)
            .build()
    }

    /**
     * The steps run in this order: resolve the config path, check the identity of an existing
     * file, build the dependencies, then write. A failed check returns before anything is written.
     */
    private fun generate(arguments: McpGenerateConfigArgs): McpConfigGenerationResult {
        require(arguments.configPath.isNotBlank()) { "configPath must be a non-empty path." }
        // A relative configPath is resolved against the working directory, and then made
        // canonical.
        val configFile = File(arguments.configPath).absoluteFile.canonicalFile
        // Relative spec paths are resolved against the folder the config is written to.
        fun specification(path: String) = File(path).let { if (it.isAbsolute) it else File(configFile.parentFile, path) }.canonicalFile
        // This is null when no regular file exists yet, so a new config needs no identity.
        val before = configFile.takeIf(File::isFile)?.let(ConfigFileIdentity::sha256)
        // The identity is compared only when overwrite is set. For example, if the file exists,
        // overwrite is true and expectedConfigIdentity is left out, then its current hash is not
        // equal to null and the request is refused.
        if (before != null && arguments.overwrite && before != arguments.expectedConfigIdentity) {
            // The current hash is passed with the error.
            return McpConfigGenerationResults.buildErrorResult(
                configFile.path,
                "Config identity changed before generation; config was not written.",
                before,
            )
        }
        // A dependency's server type is not checked against the kind of its spec here. Only the
        // single serverType override is set from it.
        val dependencies = arguments.dependencies.map {
            // Breaking this rule throws an IllegalArgumentException, and handleCall reports it
            // with this message.
            require(it.openApiServerType == null || it.asyncApiServerType == null) {
                "Provide either openapiServerType or asyncApiServerType, not both."
            }
            GeneratedDependency(it.name, specification(it.specificationPath), it.baseUrl, DependencyServerOverrides(serverType = it.openApiServerType ?: it.asyncApiServerType))
        }
        // If no mock host or port is given, the mocks use localhost and port 8090.
        val after = generateConfig(
            configFile,
            specification(arguments.systemUnderTest.specificationPath),
            arguments.systemUnderTest.baseUrl,
            dependencies,
            arguments.dependencyHost ?: "localhost",
            arguments.dependencyPort ?: 8090,
            arguments.overwrite,
        )
        // The result is built from the hash before generation and the value generateConfig
        // returned.
        return McpConfigGenerationResults.buildResult(configFile, before, after, emptyList())
    }
}

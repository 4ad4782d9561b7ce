/*
 * Exposes an MCP tool that adds one dependency entry to an existing Ralraro config file, guarded
 * by a check against the SHA-256 of the config's bytes. The call handler converts the raw tool
 * arguments into AddDependencyArguments and validates them. It then resolves the config and spec
 * paths and compares the caller's identity with the file's current hash. Only then does it pass
 * the edit to RalraroConfigEditor and re-hash the file to confirm the write is still on disk.
 * Every outcome, success or failure, becomes an McpConfigDependencyResult, returned both as JSON
 * text and as structured content.
 */
package io.ralraro.enterprise.exec.internal.dependencytool

import application.mcp.server.stringProperty
import application.mcp.server.toolSchema

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

import io.modelcontextprotocol.server.McpServerFeatures
import io.modelcontextprotocol.spec.McpSchema
import io.ralraro.enterprise.exec.internal.config.ConfigFileIdentity
import io.ralraro.enterprise.exec.internal.config.DependencyInput
import io.ralraro.enterprise.exec.internal.config.DependencyServerOverrides
import io.ralraro.enterprise.exec.internal.config.requireDependencyName
import io.ralraro.enterprise.exec.internal.config.SpecificationProtocol
import io.ralraro.enterprise.exec.internal.config.RalraroConfigEditor
import io.ralraro.enterprise.exec.internal.config.validateDependencyBaseUrl
import io.ralraro.enterprise.exec.internal.mcpresults.McpConfigDependencyResults
import io.ralraro.enterprise.exec.mcp.dto.McpConfigDependencyResult
import io.ralraro.enterprise.exec.mcp.dto.McpConfigDependencyStatus

import java.io.File

internal class AddDependencyTool {
    /**
     * Used only to turn the argument map into AddDependencyArguments; the Kotlin module lets
     * Jackson build that Kotlin class, including its nullable optional fields.
     */
    private val objectMapper = ObjectMapper().registerKotlinModule()

    /**
     * Only configPath, name, specificationPath and expectedConfigIdentity are listed as required;
     * baseUrl and the two server-type properties may be omitted.
     */
    fun toolSpecification(): McpServerFeatures.SyncToolSpecification {
        val tool = McpSchema.Tool.builder()
            .name("add_dependency_to_config")
            .description(
                "Add one named OpenAPI or Kafka AsyncAPI dependency to an existing Ralraro v3 config. " +
                    "Repeating the same dependency is idempotent; conflicting names or specs fail without changing the config.",
            )
            .inputSchema(
                toolSchema(
                    mapOf(
                        "configPath" to stringProperty(
                            "Path to an existing Ralraro v3 config visible to the MCP server. " +
                                "Relative paths use the server working directory.",
                        ),
                        "name" to stringProperty(
                            "Stable dependency service name; letters, digits, '_' or '-', starting with a letter.",
                        ),
                        "specificationPath" to stringProperty(
                            "Readable local OpenAPI or Kafka AsyncAPI spec. Relative paths use the config's parent directory.",
                        ),
                        "expectedConfigIdentity" to stringProperty(
                            "SHA-256 of current config bytes. Operation fails without writing if it differs.",
                        ),
                        "baseUrl" to stringProperty("Optional OpenAPI dependency base URL."),
                        "openapiServerType" to ServerTypeProperties.openApiServerType(),
                        "asyncApiServerType" to ServerTypeProperties.asyncApiServerType(),
                    ),
                    listOf("configPath", "name", "specificationPath", "expectedConfigIdentity"),
                ),
            ).outputSchema(McpConfigDependencyResults.loadSchema())
            .build()

        // The exchange argument is ignored; every call goes straight to handleCall.
        return McpServerFeatures.SyncToolSpecification.builder()
            .tool(tool)
            .callHandler { _, request -> handleCall(request) }
            .build()
    }

    private fun handleCall(request: McpSchema.CallToolRequest): McpSchema.CallToolResult {
        // Null arguments become an empty map, so the identity check below rejects the call with
        // its own message.
        val arguments = request.arguments() ?: emptyMap()
        val result = try {
            // Checked before conversion so that a caller who leaves out the identity gets a
            // message telling them what to pass.
            require("expectedConfigIdentity" in arguments) {
                "expectedConfigIdentity is required; pass the current config SHA-256."
            }
            addDependency(objectMapper.convertValue(arguments, AddDependencyArguments::class.java))
        } catch (exception: Exception) {
            // Only IllegalArgumentException messages, such as those from require, reach the
            // caller; any other exception gets a generic message. configPath falls back to an
            // empty string when it is absent or not a string.
            McpConfigDependencyResults.buildErrorResult(
                arguments["configPath"] as? String ?: "",
                when (exception) {
                    is IllegalArgumentException -> exception.message ?: "Invalid add_dependency_to_config arguments."
                    else -> "Could not add dependency from the supplied arguments."
                },
            )
        }

        val structuredContent = result.toStructuredContent()

        return McpSchema.CallToolResult.builder()
            .addTextContent(McpConfigDependencyResults.objectMapper.writeValueAsString(structuredContent))
            .structuredContent(structuredContent)
            .isError(result.status == McpConfigDependencyStatus.ERROR)
            .build()
    }

    private fun addDependency(arguments: AddDependencyArguments): McpConfigDependencyResult {
        validateArguments(arguments)
        // Canonicalising gives a stable reported path and a resolved parent directory for relative
        // spec paths.
        val configFile = File(arguments.configPath).absoluteFile.canonicalFile
        // A relative spec path is resolved against the config's folder, not the working directory.
        // For example, /work/app/ralraro.yaml with specs/orders.yaml gives
        // /work/app/specs/orders.yaml.
        val specFile = File(arguments.specificationPath).let {
            if (it.isAbsolute) it else File(configFile.parentFile, arguments.specificationPath)
        }.canonicalFile
        // A missing path or a directory gets no hash, so the error carries no before-identity.
        val initialIdentity = configFile.takeIf(File::isFile)?.let(ConfigFileIdentity::sha256)
            ?: return McpConfigDependencyResults.buildErrorResult(configFile.path, "Config file does not exist.")
        // On a mismatch, nothing is written and the error returns the actual current hash, which
        // the caller can re-read and retry with.
        if (initialIdentity != arguments.expectedConfigIdentity) {
            return McpConfigDependencyResults.buildErrorResult(
                configFile.path,
                "Config identity changed before dependency update; config was not written.",
                initialIdentity,
            )
        }
        return try {
            val finalIdentity = writeDependency(arguments, specFile, configFile)
            // changed is false when the edit leaves the file bytes unchanged, since the two hashes
            // are then equal.
            McpConfigDependencyResults.buildResult(
                configFile,
                initialIdentity,
                finalIdentity,
                initialIdentity != finalIdentity,
                emptyList(),
            )
        } catch (exception: Exception) {
            // The after-hash is recomputed because the failure may come after the write, for
            // example from the check in writeDependency. This way the caller sees the file's real
            // state.
            McpConfigDependencyResults.buildErrorResult(
                configFile.path,
                exception.message ?: "Dependency addition failed.",
                initialIdentity,
                configFile.takeIf(File::isFile)?.let(ConfigFileIdentity::sha256),
            )
        }
    }

    private fun writeDependency(
        arguments: AddDependencyArguments,
        specFile: File,
        configFile: File,
    ): String {
        // Name, protocol, baseUrl and overrides are all checked before the editor writes, so
        // invalid input fails with the config untouched.
        val name = requireDependencyName(arguments.name)
        val protocol = SpecificationProtocol.from(specFile)
        // A baseUrl is rejected outright when the detected protocol does not support one;
        // otherwise its format is validated.
        val baseUrl = arguments.baseUrl?.also {
            require(protocol.supportsBaseUrl) {
                "$it is not valid for ${specFile.path} because ${protocol.displayName} does not support baseUrl."
            }
            validateDependencyBaseUrl(it)
        }
        // The editor also receives the expected identity, so it can make its own comparison with
        // the file at write time.
        val editor = RalraroConfigEditor(configFile, expectedConfigSha256 = arguments.expectedConfigIdentity)
        // Only one server type reaches the overrides; validatedFor checks that it suits the
        // detected protocol.
        val overrides = DependencyServerOverrides(serverType = serverType(arguments)).validatedFor(protocol)
        val afterIdentity = editor.addDependency(
            DependencyInput(name, specFile, baseUrl, protocol, overrides),
        )
        // The file on disk must still carry the identity produced by this update.
        val committedIdentity = ConfigFileIdentity.sha256(configFile)
        // A failure here propagates to addDependency's catch, which reports the hash now on disk.
        require(committedIdentity == afterIdentity) {
            "Config identity changed after dependency update; the committed update may have been overwritten."
        }
        return afterIdentity
    }

    private fun validateArguments(arguments: AddDependencyArguments) {
        require(arguments.configPath.isNotBlank()) { "configPath must be a non-empty path." }
        require(arguments.name.isNotBlank()) { "name must be non-empty." }
        require(arguments.specificationPath.isNotBlank()) { "specificationPath must be non-empty." }
        // Only lowercase hex is accepted, so an uppercase digest of the same bytes fails here.
        require(arguments.expectedConfigIdentity.matches(Regex("[a-f0-9]{64}"))) {
            "expectedConfigIdentity must be a SHA-256 hex digest."
        }
        // Null means the field was omitted; an explicitly supplied blank string is rejected.
        require(arguments.baseUrl == null || arguments.baseUrl.isNotBlank()) {
            "baseUrl must be non-empty when provided."
        }
        // At most one server type may be given, because serverType merges the two into a single
        // value.
        require(arguments.openApiServerType == null || arguments.asyncApiServerType == null) {
            "Provide either openapiServerType or asyncApiServerType, not both."
        }
    }

    private fun serverType(arguments: AddDependencyArguments): String? {
        // Returns whichever server type was supplied, or null when neither was; validateArguments
        // has already ruled out both being set.
        return arguments.openApiServerType ?: arguments.asyncApiServerType
    }
}

/*
 * Exposes an MCP tool that writes the credentials for one OpenAPI security scheme into an existing
 * Ralraro config file, guarded by a SHA-256 check of the file bytes. syncToolSpecification
 * declares the input schema and sends every call to handleCall. handleCall binds the raw argument
 * map to McpAddSecuritySchemeToConfigArgs and turns any thrown exception into an error result.
 * addSecurityScheme validates the arguments and compares the file's current digest with the
 * caller's expected one before RalraroConfigEditor makes the edit. It then hashes the file again
 * so that a later overwrite is reported, and error messages pass through redact to hide the
 * supplied token.
 */
package io.ralraro.enterprise.exec.internal.dependencytool

import application.mcp.server.stringProperty
import application.mcp.server.toolSchema
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.modelcontextprotocol.server.McpServerFeatures
import io.modelcontextprotocol.spec.McpSchema
import io.ralraro.enterprise.exec.internal.config.ConfigFileIdentity
import io.ralraro.enterprise.exec.internal.config.FilterTarget
import io.ralraro.enterprise.exec.internal.config.SecuritySchemeConfigInput
import io.ralraro.enterprise.exec.internal.config.RalraroConfigEditor
import io.ralraro.enterprise.exec.internal.config.requireDependencyName
import io.ralraro.enterprise.exec.internal.config.supportedSecuritySchemeTypes
import io.ralraro.enterprise.exec.internal.mcpresults.AddSecuritySchemeResults
import io.ralraro.enterprise.exec.mcp.dto.McpAddSecuritySchemeToConfigArgs
import io.ralraro.enterprise.exec.mcp.dto.McpAddSecuritySchemeToConfigResult
import io.ralraro.enterprise.exec.mcp.dto.McpAddSecuritySchemeToConfigStatus
import java.io.File

internal class AddSecuritySchemeTool {
    /**
     * Binds the incoming argument map to the args DTO. Output JSON is written with the mapper from
     * AddSecuritySchemeResults instead.
     */
    private val objectMapper = ObjectMapper().registerKotlinModule()

    /**
     * All seven properties are required. The type enum comes from supportedSecuritySchemeTypes, so
     * the schema and validateArgs accept the same set of values.
     */
    fun syncToolSpecification(): McpServerFeatures.SyncToolSpecification {
        val tool = McpSchema.Tool
            .builder()
            .name("add_security_scheme_to_config")
            .description("Set credentials for one OpenAPI security scheme in an existing Ralraro v3 config. Use \${ENV_VAR:default} for environment-backed tokens. Repeating the same config is safe; conflicting config is rejected.")
            .inputSchema(
                toolSchema(
                    mapOf(
                        "configPath" to stringProperty("Path to an existing Ralraro v3 config; relative paths use the server working directory."),
                        "serviceName" to stringProperty("systemUnderTest or configured dependency service name."),
                        "specificationIdOrPath" to stringProperty("Configured OpenAPI specification id or path."),
                        "schemeName" to stringProperty("Security scheme name exactly as defined in OpenAPI components.securitySchemes."),
                        "type" to mapOf(
                            "type" to "string",
                            "description" to "OpenAPI auth config type.",
                            "enum" to supportedSecuritySchemeTypes.toList()
                        ),
                        "token" to stringProperty("Raw credential value or \${ENV_VAR:default}; omit Bearer/Basic prefix. Prefer environment substitution for secrets."),
                        "expectedConfigIdentity" to stringProperty("SHA-256 of current config bytes; update fails without writing if it differs.")
                    ),
                    listOf(
                        "configPath", "serviceName", "specificationIdOrPath", "schemeName",
                        "type", "token", "expectedConfigIdentity"
                    )
                )
            )
            .outputSchema(AddSecuritySchemeResults.loadSchema())
            .build()
        // The handler ignores the exchange argument and passes only the request to handleCall.
        return McpServerFeatures.SyncToolSpecification
            .builder()
            .tool(tool)
            .callHandler { _, request -> handleCall(request) }
            .build()
    }

    private fun handleCall(request: McpSchema.CallToolRequest): McpSchema.CallToolResult {
        // A request with no arguments becomes an empty map. Each missing field then fails in the
        // require or in the conversion and ends up as an error result instead of escaping as an
        // exception.
        val arguments = request.arguments().orEmpty()
        val result = try {
            // This is checked before conversion so that a missing identity produces this message
            // and not whatever the conversion would report.
            require(arguments.containsKey("expectedConfigIdentity")) {
                "expectedConfigIdentity is required; pass the current config SHA-256."
            }
            addSecurityScheme(objectMapper.convertValue(arguments, McpAddSecuritySchemeToConfigArgs::class.java))
        } catch (error: Exception) {
            // configPath is read from the raw map because conversion may have failed. An absent or
            // non-string value gives an empty path.
            val configPath = arguments["configPath"] as? String ?: ""
            // Only IllegalArgumentException messages, such as those from require, reach the
            // client. Other exceptions get a fixed message.
            val message = if (error is IllegalArgumentException) {
                error.message ?: "Invalid add_security_scheme_to_config arguments."
            } else {
                "Could not add security scheme from supplied arguments."
            }
            AddSecuritySchemeResults.buildErrorResult(
                configPath,
                redact(message, arguments["token"] as? String)
            )
        }
        // The same structured content is sent as JSON text and as structuredContent. isError is
        // true only when the status is ERROR.
        val content = result.toStructuredContent()
        return McpSchema.CallToolResult.builder()
            .addTextContent(AddSecuritySchemeResults.objectMapper.writeValueAsString(content))
            .structuredContent(content)
            .isError(result.status == McpAddSecuritySchemeToConfigStatus.ERROR)
            .build()
    }

    private fun addSecurityScheme(args: McpAddSecuritySchemeToConfigArgs): McpAddSecuritySchemeToConfigResult {
        validateArgs(args)
        // Canonicalising resolves a relative path against the working directory and removes dot
        // segments, so every reported path is absolute.
        val configFile = File(args.configPath).absoluteFile.canonicalFile
        if (!configFile.isFile) return AddSecuritySchemeResults.buildErrorResult(configFile.path, "Config file does not exist.")
        // A null digest is treated the same as a missing file.
        val initialIdentity = ConfigFileIdentity.sha256(configFile)
            ?: return AddSecuritySchemeResults.buildErrorResult(configFile.path, "Config file does not exist.")
        // If the bytes changed after the caller computed its digest, nothing is written. The
        // current digest is returned so the caller can re-read the file and retry.
        if (initialIdentity != args.expectedConfigIdentity) {
            return AddSecuritySchemeResults.buildErrorResult(
                configFile.path,
                "Config identity changed before security scheme update; config was not written.",
                initialIdentity
            )
        }

        return try {
            // The outcome supplies the new identity, the changed flag and an optional warning, all
            // used in the result below.
            val outcome = RalraroConfigEditor(configFile, args.expectedConfigIdentity).addSecurityScheme(
                SecuritySchemeConfigInput(
                    target = args.serviceName.toFilterTarget(),
                    specificationIdOrPath = args.specificationIdOrPath,
                    schemeName = args.schemeName,
                    type = args.type,
                    token = args.token
                )
            )
            // Hashing again after the edit detects a write that happened between the commit and
            // this check. The failed require is caught below and reported with both identities.
            require(ConfigFileIdentity.sha256(configFile) == outcome.configIdentity) {
                "Config identity changed after security scheme update; the committed update may have been overwritten."
            }
            AddSecuritySchemeResults.buildResult(
                configFile,
                initialIdentity,
                outcome.configIdentity,
                outcome.changed,
                listOfNotNull(outcome.warning)
            )
        } catch (error: Exception) {
            val message = redact(error.message ?: "Security scheme update failed.", args.token)
            // This is a best-effort digest after a failure. It is null if the file is gone or
            // hashing throws, and it lets the error show the before and after identities.
            val updatedIdentity = if (configFile.isFile) runCatching { ConfigFileIdentity.sha256(configFile) }.getOrNull() else null
            AddSecuritySchemeResults.buildErrorResult(configFile.path, message, initialIdentity, updatedIdentity)
        }
    }

    /**
     * The checks run in order and the first failure throws IllegalArgumentException. It is called
     * outside the try in addSecurityScheme, so it is caught in handleCall, and its message reaches
     * the client.
     */
    private fun validateArgs(args: McpAddSecuritySchemeToConfigArgs) {
        require(args.configPath.isNotBlank()) { "configPath must be a non-empty path." }
        require(args.serviceName.isNotBlank()) { "serviceName must not be blank." }
        require(args.specificationIdOrPath.isNotBlank()) { "specificationIdOrPath must not be blank." }
        require(args.schemeName.isNotBlank()) { "schemeName must not be blank." }
        require(args.type in supportedSecuritySchemeTypes) {
            "Unsupported security scheme type '${args.type}'. Supported types: ${supportedSecuritySchemeTypes.joinToString()}."
        }
        require(args.token.isNotBlank()) { "token must not be blank." }
        // Only exactly 64 lowercase hex characters pass, so a digest written in uppercase is
        // rejected.
        require(args.expectedConfigIdentity.matches(Regex("[a-f0-9]{64}"))) {
            "expectedConfigIdentity must be a SHA-256 hex digest."
        }
    }

    /**
     * Only the exact string "systemUnderTest" selects the system under test. Any other value,
     * including a differently cased one, is passed to requireDependencyName as a dependency name.
     */
    private fun String.toFilterTarget(): FilterTarget =
        if (this == "systemUnderTest") FilterTarget.SystemUnderTest else FilterTarget.Dependency(requireDependencyName(this))

    // Keeps the raw credential out of error messages returned to the client.
    private fun redact(message: String, token: String?): String =
        if (token.isNullOrEmpty()) message else message.replace(token, "[REDACTED]")
}

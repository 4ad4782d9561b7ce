/* A version 3 config whose system under test uses shared components, beside an OpenAPI and a Kafka AsyncAPI spec. */
package io.ralraro.enterprise.exec.internal.mcp

import application.mcp.server.McpToolProvider
import com.fasterxml.jackson.databind.JsonNode
import io.modelcontextprotocol.spec.McpSchema
import io.ralraro.reporter.parsing.jacksonYamlMapper
import java.io.File
import java.security.MessageDigest
import java.util.ServiceLoader

/**
 * Writes three spec files and a version 3 config into dir, and returns the config file. The
 * config's system under test is a `$ref` to components/services/api, which reads api.yaml through
 * the filesystem source "." and takes the apiTest run options of type test. orders.yaml and
 * events.yaml are written but never referenced here; tests pass them as specs for dependencies.
 */
fun writeProject(dir: File): File {
    File(dir, "api.yaml").writeText("openapi: 3.0.3\ninfo: {title: api, version: '1'}\npaths: {}\n")
    File(dir, "orders.yaml").writeText("openapi: 3.0.3\ninfo: {title: orders, version: '1'}\npaths: {}\n")
    File(dir, "events.yaml").writeText("asyncapi: 3.0.0\ninfo: {title: events, version: '1'}\nservers:\n  main: {host: 'localhost:9092', protocol: kafka}\n")
    // Inside the raw string `${'$'}` yields a literal dollar sign, so `$ref` reaches the YAML
    // instead of being read as a Kotlin template.
    return File(dir, "ralraro.yaml").apply {
        writeText(
            """
            version: 3
            systemUnderTest:
              service: {${'$'}ref: "#/components/services/api"}
            components:
              sources:
                local: {filesystem: {directory: .}}
              services:
                api:
                  definitions:
                    - definition: {source: {${'$'}ref: "#/components/sources/local"}, specs: [api.yaml]}
                  runOptions: {${'$'}ref: "#/components/runOptions/apiTest"}
              runOptions:
                apiTest:
                  openapi: {type: test, baseUrl: "http://localhost:9000"}
            """.trimIndent()
        )
    }
}

/**
 * Lowercase hex of the file's SHA-256, two digits per byte (64 characters in all). Tests compare
 * it with the configIdentity fields that the tools return, and pass it as the expected identity.
 */
fun sha256(file: File): String = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

/**
 * Parses the YAML into a Jackson tree, so tests can reach nested values with JSON Pointer paths
 * through at().
 */
fun yaml(file: File): JsonNode = jacksonYamlMapper().readTree(file)

/** Calls a tool as the `mcp` command finds it: through the registered McpToolProvider services. */
fun callTool(name: String, arguments: Map<String, Any>): McpSchema.CallToolResult =
    ServiceLoader.load(McpToolProvider::class.java).flatMap { it.tools() }.single { it.tool().name() == name }
        .callHandler().apply(null, McpSchema.CallToolRequest(name, arguments))

/**
 * The unchecked cast throws if a result carries no structured content, because null cannot become
 * a non-null Map.
 */
@Suppress("UNCHECKED_CAST")
val McpSchema.CallToolResult.structured: Map<String, Any?>
    get() = structuredContent() as Map<String, Any?>

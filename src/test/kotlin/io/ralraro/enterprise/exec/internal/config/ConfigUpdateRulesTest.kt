/* The rules config updates rest on: the identity check at write time, base URL checks and token redaction in errors. */
package io.ralraro.enterprise.exec.internal.config

import io.ralraro.enterprise.exec.internal.mcp.callTool
import io.ralraro.enterprise.exec.internal.mcp.structured
import io.ralraro.enterprise.exec.internal.mcp.sha256
import io.ralraro.enterprise.exec.internal.mcp.writeProject
import io.ralraro.openapi.internal.application.ServerType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

/**
 * Checks config updates two ways: on RalraroConfigEditor directly, through a hook that runs just
 * before the atomic replace, and through the MCP tool calls, where the structured result carries a
 * diagnostics list. Each test writes a fresh project into the per-test temp dir. Each update is
 * passed the config file's current SHA-256 as its expected identity.
 */
class ConfigUpdateRulesTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `a config changed while the update is prepared is not overwritten`() {
        val config = writeProject(dir)
        // The identity is taken now, but beforeAtomicReplace appends a line to the file. When the
        // write is due, the file's hash no longer matches, so addDependency must throw and leave
        // the file without the orders entry.
        val editor = RalraroConfigEditor(config, sha256(config), beforeAtomicReplace = { it.appendText("\n# edited elsewhere\n") })
        val orders = File(dir, "orders.yaml")
        val input = DependencyInput("orders", orders, null, SpecificationProtocol.OPENAPI, ValidatedDependencyServerOverrides.OpenApi(ServerType.STATELESS))

        val error = assertThrows<IllegalArgumentException> { editor.addDependency(input) }

        assertTrue(error.message!!.endsWith("config was not written."))
        assertFalse(config.readText().contains("orders"))
    }

    @Test
    fun `baseUrl must be an http URL and is refused for Kafka AsyncAPI`() {
        val config = writeProject(dir)
        // Each call passes the config's current SHA-256, so the identity check is not what turns
        // the request down; the diagnostics come from the baseUrl rules.
        fun add(spec: String, baseUrl: String) = callTool(
            "add_dependency_to_config",
            mapOf("configPath" to config.path, "name" to "dep", "specificationPath" to spec, "baseUrl" to baseUrl, "expectedConfigIdentity" to sha256(config)),
        ).structured["diagnostics"]

        // A host and port with no scheme is not accepted as a baseUrl.
        assertEquals(listOf("localhost:8091 is not a valid baseUrl; use an absolute http or https URL."), add("orders.yaml", "localhost:8091"))
        assertEquals(
            listOf("http://localhost:9092 is not valid for ${File(dir, "events.yaml").canonicalPath} because Kafka AsyncAPI does not support baseUrl."),
            add("events.yaml", "http://localhost:9092"),
        )
    }

    @Test
    fun `the token never appears in an error message`() {
        val config = writeProject(dir)
        val result = callTool(
            "add_security_scheme_to_config",
            mapOf(
                "configPath" to config.path, "serviceName" to "systemUnderTest", "specificationIdOrPath" to "s3cr3t.yaml",
                "schemeName" to "bearerAuth", "type" to "bearer", "token" to "s3cr3t", "expectedConfigIdentity" to sha256(config),
            ),
        )
        // The specification name contains the token, so redaction also replaces that substring
        // inside the file name: s3cr3t.yaml comes back as [REDACTED].yaml.
        assertEquals(listOf("Specification '[REDACTED].yaml' is not configured for this service."), result.structured["diagnostics"])
    }
}

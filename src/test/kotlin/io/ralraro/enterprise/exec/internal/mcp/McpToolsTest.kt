/* The MCP tools as the mcp command serves them: add a dependency, add a security scheme, check the license, generate a config. */
package io.ralraro.enterprise.exec.internal.mcp

import application.ConfigCommand
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/**
 * Each test gets a fresh temporary dir from JUnit, so every writeProject call starts from the same
 * config.
 */
class McpToolsTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `add_dependency_to_config adds once, then answers unchanged, and refuses a stale identity`() {
        val config = writeProject(dir)
        // The hash before any change serves as the expected identity. The last call reuses it to
        // simulate a stale caller.
        val before = sha256(config)
        val args = mapOf("configPath" to config.path, "name" to "orders", "specificationPath" to "orders.yaml", "baseUrl" to "http://localhost:8091")

        // On success, configIdentityBefore equals the hash that was passed in, and configIdentity
        // equals the hash of the rewritten file.
        val added = callTool("add_dependency_to_config", args + ("expectedConfigIdentity" to before)).structured
        assertEquals(listOf("added", before, sha256(config)), listOf(added["status"], added["configIdentityBefore"], added["configIdentity"]))
        val root = yaml(config)
        // The dependency is written in three places: a component service holding the spec path, an
        // ordersMock run option of type mock, and a dependencies entry that refers to the service.
        assertEquals("orders.yaml", root.at("/components/services/orders/definitions/0/definition/specs/0/spec/path").asText())
        assertEquals("mock", root.at("/components/runOptions/ordersMock/openapi/type").asText())
        assertEquals("#/components/services/orders", root.at("/dependencies/services/0/service/\$ref").asText())

        val after = sha256(config)
        // Repeating the same arguments with the current identity answers unchanged, and the hash
        // stays the same.
        val again = callTool("add_dependency_to_config", args + ("expectedConfigIdentity" to after)).structured
        assertEquals(listOf("unchanged", after), listOf(again["status"], again["configIdentity"]))

        // The later pairs override "name" and the identity, so this asks for a new dependency
        // while carrying the pre-change hash.
        val stale = callTool("add_dependency_to_config", args + ("name" to "billing") + ("expectedConfigIdentity" to before))
        assertTrue(stale.isError())
        // The refused call reports the file's current hash as configIdentityBefore, not the stale
        // hash it was given.
        assertEquals(listOf("error", after), listOf(stale.structured["status"], stale.structured["configIdentityBefore"]))
        // The refusal leaves the file byte-for-byte unchanged.
        assertEquals(after, sha256(config))
    }

    @Test
    fun `add_security_scheme_to_config writes the scheme into the spec's run options`() {
        val config = writeProject(dir)
        val result = callTool(
            "add_security_scheme_to_config",
            mapOf(
                "configPath" to config.path, "serviceName" to "systemUnderTest", "specificationIdOrPath" to "api.yaml",
                "schemeName" to "bearerAuth", "type" to "bearer", "token" to "\${API_TOKEN:dev}", "expectedConfigIdentity" to sha256(config),
            ),
        )
        assertEquals(listOf("added", sha256(config)), listOf(result.structured["status"], result.structured["configIdentity"]))
        // The scheme lands in apiTest, the run options that the system under test refers to, under
        // a spec entry whose id is the spec path.
        val spec = yaml(config).at("/components/runOptions/apiTest/openapi/specs/0/spec")
        assertEquals("api.yaml", spec.path("id").asText())
        assertEquals("\${API_TOKEN:dev}", spec.at("/securitySchemes/bearerAuth/token").asText())
    }

    @Test
    fun `check_license answers unavailable when no license is found`() {
        // This relies on no licence being findable in the test environment.
        val result = callTool("check_license", emptyMap())
        // isError is compared with true, so a null flag counts as no error.
        assertFalse(result.isError() == true)
        // remedy is dropped before comparing, so its wording is not pinned by this test.
        assertEquals(mapOf("contractVersion" to "1", "status" to "unavailable"), result.structured - "remedy")
    }

    @Test
    fun `generate_config answers created with a config that config validate accepts`() {
        // Only the spec files matter here. The config is generated to a separate target path.
        writeProject(dir)
        val target = File(dir, "generated.yaml")
        val args = mapOf(
            "configPath" to target.path,
            "systemUnderTest" to mapOf("specificationPath" to "api.yaml", "baseUrl" to "http://localhost:8080"),
            "dependencies" to listOf(mapOf("name" to "orders", "specificationPath" to "orders.yaml"), mapOf("name" to "events", "specificationPath" to "events.yaml")),
        )
        val created = callTool("generate_config", args).structured
        // configIdentityBefore is null because the target did not exist before the call.
        assertEquals(listOf("created", null, sha256(target), 3), listOf(created["status"], created["configIdentityBefore"], created["configIdentity"], created["configVersion"]))
        // The generated file is checked by running the config command's validate subcommand,
        // expecting exit code 0.
        assertEquals(0, ConfigCommand.commandLine().execute("validate", target.path))
    }
}

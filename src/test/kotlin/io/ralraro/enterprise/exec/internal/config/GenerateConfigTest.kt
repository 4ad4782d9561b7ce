/* `config generate` as the config command runs it: named dependencies give a config that `config validate` accepts; bad input is refused unwritten. */
package io.ralraro.enterprise.exec.internal.config

import application.ConfigCommand
import io.ralraro.enterprise.exec.internal.mcp.writeProject
import io.ralraro.enterprise.exec.internal.mcp.yaml
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

class GenerateConfigTest {
    @TempDir
    lateinit var dir: File

    private val errors = StringWriter()

    private fun config(vararg args: String): Int = ConfigCommand.commandLine().setErr(PrintWriter(errors, true)).execute(*args)

    private fun generate(target: File, vararg dependencies: String) = config(
        "generate", "--config", target.path, "--system-under-test-specification", File(dir, "api.yaml").path,
        "--system-under-test-base-url", "http://localhost:8080", *dependencies,
    )

    @Test
    fun `config generate writes a valid config with two named dependencies`() {
        writeProject(dir)
        val target = File(dir, "generated.yaml")
        // The dependency flags repeat once for each dependency, in order. Orders is given a base
        // URL. Events has none, and the assertions below show it becomes an asyncapi mock on
        // localhost:8090, while orders keeps 8091 under its spec entry.
        val exit = generate(
            target,
            "--dependency-name", "orders", "--dependency-specification", File(dir, "orders.yaml").path, "--dependency-base-url", "http://localhost:8091",
            "--dependency-name", "events", "--dependency-specification", File(dir, "events.yaml").path,
        )
        assertEquals(0, exit, errors.toString())
        // The generated file must also pass `config validate` from the same command tree.
        assertEquals(0, config("validate", target.path), errors.toString())
        val root = yaml(target)
        assertEquals("http://localhost:8080", root.at("/components/runOptions/systemUnderTestTest/openapi/baseUrl").asText())
        assertEquals("http://localhost:8091", root.at("/components/runOptions/ordersMock/openapi/specs/0/spec/baseUrl").asText())
        assertEquals("localhost:8090", root.at("/components/runOptions/eventsMock/asyncapi/servers/0/host").asText())
        // Each dependency is referenced by name into components/services, in the order given on
        // the command line.
        assertEquals(listOf("#/components/services/orders", "#/components/services/events"), root.at("/dependencies/services").map { it.at("/service/\$ref").asText() })
    }

    @Test
    fun `a bad dependency name, the reserved port and an existing file are refused`() {
        writeProject(dir)
        val target = File(dir, "generated.yaml")
        val orders = File(dir, "orders.yaml").path
        // A name starting with a digit is refused with exit 1. The exists check further down
        // confirms that neither refused run wrote the target.
        assertEquals(1, generate(target, "--dependency-name", "1orders", "--dependency-specification", orders))
        assertTrue(errors.toString().contains("1orders is not a valid dependency name."), errors.toString())
        // The unnamed --dependency form takes just a spec path; asking it for port 9999 is refused
        // as reserved.
        assertEquals(1, generate(target, "--dependency", orders, "--dependency-port", "9999"))
        assertTrue(errors.toString().contains("Port 9999 is reserved"), errors.toString())
        assertFalse(target.exists())

        val existing = File(dir, "ralraro.yaml")
        val text = existing.readText()
        // writeProject already created ralraro.yaml. Without --overwrite, generate exits 1 and the
        // file's text stays exactly as it was.
        assertEquals(1, generate(existing, "--dependency", orders))
        assertTrue(errors.toString().contains("already exists and overwrite was not requested"), errors.toString())
        assertEquals(text, existing.readText())
        assertEquals(0, generate(existing, "--dependency", orders, "--overwrite"))
        // With --overwrite, the unnamed dependency taken from orders.yaml is keyed orders-1 under
        // components/services.
        assertEquals("#/components/services/orders-1", yaml(existing).at("/dependencies/services/0/service/\$ref").asText())
    }
}

/* The mock and test-run MCP tools as the mcp command serves them: start a mock, run a config's tests against it, stop it. */
package io.ralraro.enterprise.exec.internal.mcp

import io.ralraro.openapi.freePort
import io.ralraro.openapi.petsSpec
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.Socket
import java.net.URI

/**
 * One test runs the whole mock lifecycle in order, because each tool call depends on the state the
 * previous one left behind.
 */
class McpRunToolsTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `start_mock_server serves on loopback, run_tests counts the tests from the reports, stop_mock_server stops it`() {
        // The same port is given to the mock, to the config's baseUrl and to the final socket
        // check.
        val port = freePort()
        val spec = File(dir, "pets.yaml").apply { writeText(petsSpec) }
        // "pets" is the key that both later stop_mock_server calls use.
        val started = callTool("start_mock_server", mapOf("mockId" to "pets", "contractPaths" to listOf(spec.path), "port" to port)).structured
        assertEquals(listOf("running", "pets"), listOf(started["status"], started["mockId"]))
        // The body containing a "name" field shows that the mock answers with a generated
        // response.
        assertTrue(URI("http://localhost:$port/pets/7").toURL().readText().contains("\"name\""))

        // Here the service is written inline rather than through components. Its baseUrl points at
        // the mock, so run_tests sends its requests to the mock just started.
        val config = File(dir, "ralraro.yaml").apply {
            writeText("version: 3\nsystemUnderTest:\n  service:\n    definitions:\n      - definition: {source: {filesystem: {directory: .}}, specs: [pets.yaml]}\n" +
                "    runOptions:\n      openapi: {type: test, baseUrl: \"http://localhost:$port\"}\n")
        }
        val run = callTool("run_tests", mapOf("configPath" to config.path)).structured
        @Suppress("UNCHECKED_CAST") val inventory = run["inventory"] as Map<String, Any?>
        // The exit code, the verified flag and the inventory counts are compared as one list, so a
        // failure shows them all together.
        assertEquals(listOf(0, true, 2, 0), listOf(run["exitCode"], run["verified"], inventory["executedTests"], inventory["failedTests"]))
        // The summary is passed as the failure message, so the actual text appears when the suffix
        // does not match.
        assertTrue((run["logSummary"] as String).endsWith("Tests run: 2, Successes: 2, Failures: 0"), run["logSummary"] as String)

        assertEquals("stopped", callTool("stop_mock_server", mapOf("mockId" to "pets")).structured["status"])
        // After the stop, connecting to the port must fail.
        assertTrue(runCatching { Socket("localhost", port).close() }.isFailure)
        // A second stop for an id that is already stopped answers error instead of stopped.
        assertEquals("error", callTool("stop_mock_server", mapOf("mockId" to "pets")).structured["status"])
    }
}

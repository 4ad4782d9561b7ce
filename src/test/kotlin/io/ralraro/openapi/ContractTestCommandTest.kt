/*
 * The OpenAPI test job as the test command runs it through ContractTestCommandRunner: contract
 * tests pass against a system that keeps to the contract (here the stateless mock of the same
 * contract) and fail against one whose response breaks it.
 */
package io.ralraro.openapi

import com.sun.net.httpserver.HttpServer
import io.ralraro.enterprise.internal.ExitCode
import io.ralraro.openapi.internal.application.ContractTestCommandRunner
import io.ralraro.openapi.internal.application.MockCommandProvider
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.InetSocketAddress

class ContractTestCommandTest {
    /**
     * Arguments are passed the way the test command receives them: the spec path as a positional
     * argument, then --testBaseURL with the system under test.
     */
    private fun runTests(spec: File, baseURL: String): ExitCode =
        ContractTestCommandRunner(InsightsReportOptionsWithConfig()).runContractTests(listOf(spec.path, "--testBaseURL", baseURL))

    @Test
    fun `tests pass against a system that keeps to the contract`(@TempDir dir: File) {
        val spec = dir.resolve("pets.yaml").apply { writeText(petsSpec) }
        // The stateless mock of the same pets.yaml is the system under test. serving hands over a
        // client, and only its baseURL is passed on to the runner.
        val exit = serving(MockCommandProvider(InsightsReportOptionsWithConfig()), spec) { client -> runTests(spec, client.baseURL) }
        assertEquals(ExitCode.SUCCESS, exit)
    }

    @Test
    fun `a response that breaks the contract fails the run`(@TempDir dir: File) {
        val spec = dir.resolve("pets.yaml").apply { writeText(petsSpec) }
        // Port 0 lets the operating system pick a free port, and a backlog of 0 leaves the queue
        // length to the system default.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            // Context "/" matches every request path, so each request the tests send gets this
            // answer.
            createContext("/") { exchange ->
                val body = """{"id": "not-a-number", "name": "Rex"}""".toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                // POST gets 201 and everything else gets 200, matching the statuses createPet and
                // getPet declare. Only the body is wrong.
                exchange.sendResponseHeaders(if (exchange.requestMethod == "POST") 201 else 200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            // The real port is only known after binding, so it is read back from server.address.
            assertEquals(ExitCode.FAILURE, runTests(spec, "http://localhost:${server.address.port}"))
        } finally {
            // stop(0) runs in finally, so the server closes at once even when the assertion fails.
            server.stop(0)
        }
    }
}

/*
 * The JUnit entry as a user's project uses it: a test class that implements RalraroContractTest, with a
 * ralraro.yaml whose system under test is a loopback server and whose one dependency is mocked (at its
 * spec's own baseUrl, as `config generate` writes it, rather than its protocol's port). The class is run
 * through the JUnit Platform launcher; the server answers GET /pets/{id} from the mock.
 */
package io.ralraro.enterprise

import com.sun.net.httpserver.HttpServer
import io.ralraro.core.Configuration
import io.ralraro.openapi.freePort
import io.ralraro.openapi.petsSpec
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.junit.platform.engine.discovery.DiscoverySelectors.selectClass
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory
import org.junit.platform.launcher.listeners.SummaryGeneratingListener
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.atomic.AtomicInteger

/** The user's test class (README); its name keeps surefire from running it on its own. */
class PetsContracts : RalraroContractTest

class RalraroContractTestTest {
    @Test
    fun `a user's test class tests the system under test while its dependency is mocked`(@TempDir dir: File) {
        val ordersPort = freePort()
        File(dir, "pets.yaml").writeText(petsSpec)
        File(dir, "orders.yaml").writeText(
            "openapi: 3.0.3\ninfo: {title: Orders, version: '1'}\npaths:\n  /orders/{id}:\n    get:\n" +
                "      parameters: [{name: id, in: path, required: true, schema: {type: integer}}]\n" +
                "      responses: {'200': {description: an order, content: {application/json: {schema: {type: object, required: [item], properties: {item: {type: string}}}}}}}\n"
        )
        val fromMock = AtomicInteger()
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/pets") { exchange ->
                val body = if (exchange.requestMethod == "POST") """{"id": 1, "name": "Rex"}""" else {
                    val id = exchange.requestURI.path.substringAfterLast('/')
                    val order = URI("http://localhost:$ordersPort/orders/$id").toURL().readText()
                    fromMock.incrementAndGet()
                    """{"id": $id, "name": ${Regex("\"item\"\\s*:\\s*(\"[^\"]*\")").find(order)!!.groupValues[1]}}"""
                }.toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(if (exchange.requestMethod == "POST") 201 else 200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        val config = File(dir, "ralraro.yaml").apply {
            writeText(
                """
                version: 3
                systemUnderTest:
                  service:
                    definitions:
                      - definition: {source: {filesystem: {directory: .}}, specs: [pets.yaml]}
                    runOptions:
                      openapi: {type: test, baseUrl: "http://localhost:${server.address.port}"}
                dependencies:
                  services:
                    - service:
                        definitions:
                          - definition: {source: {filesystem: {directory: .}}, specs: [{spec: {id: orders, path: orders.yaml}}]}
                        runOptions:
                          openapi: {type: mock, host: localhost, port: ${freePort()}, specs: [{spec: {id: orders, baseUrl: "http://localhost:$ordersPort"}}]}
                """.trimIndent()
            )
        }
        // A user's project has its ralraro.yaml in the working directory; here the config path is set.
        val previous = Configuration.getConfigFilePath()
        Configuration.setConfigFilePath(config.path)
        try {
            val listener = SummaryGeneratingListener()
            LauncherFactory.create().execute(LauncherDiscoveryRequestBuilder.request().selectors(selectClass(PetsContracts::class.java)).build(), listener)
            assertEquals(listOf(2L, 0L), listOf(listener.summary.testsSucceededCount, listener.summary.testsFailedCount))
            assertTrue(fromMock.get() > 0)
        } finally {
            Configuration.setConfigFilePath(previous)
            server.stop(0)
        }
    }
}

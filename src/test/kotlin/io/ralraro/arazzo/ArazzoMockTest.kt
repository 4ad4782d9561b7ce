/*
 * The Arazzo mock as the mock command runs it through ArazzoMockRunnerEntry: a client calling the
 * steps of a workflow in order gets each step's answer from the examples generated for the input
 * context, a request the examples do not hold is answered from the source description, and a
 * request no operation takes gets 400.
 */
package io.ralraro.arazzo

import io.ralraro.arazzo.internal.validation.ArazzoMockRunnerEntry
import io.ralraro.core.HttpRequest
import io.ralraro.core.lifecycle.NoOpShutdownRegistrar
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.openapi.freePort
import io.ralraro.test.HttpClient
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.io.File
import kotlin.concurrent.thread

/** Writes orders.yaml (served at the port) and orders.arazzo.yaml with its input file into dir. */
fun writeOrderWorkflow(dir: File, port: Int): File {
    // The server URL carries the port the mock listens on. Tests call the same port with their
    // HTTP client.
    dir.resolve("orders.yaml").writeText(
        """
        openapi: 3.0.3
        info: { title: Orders, version: "1" }
        servers: [ { url: "http://localhost:$port", description: mock } ]
        paths:
          /orders:
            post:
              operationId: createOrder
              requestBody:
                required: true
                content:
                  application/json:
                    schema: { type: object, required: [item], properties: { item: { type: string } } }
              responses:
                '201':
                  description: created
                  content:
                    application/json:
                      schema: { type: object, required: [id, status], properties: { id: { type: integer }, status: { type: string } } }
          /orders/{id}:
            get:
              operationId: getOrder
              parameters:
                - { name: id, in: path, required: true, schema: { type: integer } }
              responses:
                '200':
                  description: found
                  content:
                    application/json:
                      schema: { type: object, required: [id, status], properties: { id: { type: integer }, status: { type: string } } }
        """.trimIndent()
    )
    // The input file takes the workflow document's base name plus _input.json. It is keyed by
    // workflowId, then by input context. DEFAULT's item "book" feeds $inputs.item.
    dir.resolve("orders.arazzo_input.json").writeText("""{"placeOrder": {"DEFAULT": {"item": "book"}}}""")
    // The criterion status == "placed" constrains what the example for createOrder must answer.
    return dir.resolve("orders.arazzo.yaml").apply {
        writeText(
            """
            arazzo: 1.0.1
            info: { title: Orders, version: 1.0.0 }
            sourceDescriptions:
              - { name: orders, url: orders.yaml, type: openapi }
            workflows:
              - workflowId: placeOrder
                inputs: { type: object, properties: { item: { type: string } } }
                steps:
                  - stepId: createOrder
                    operationId: createOrder
                    requestBody:
                      contentType: application/json
                      payload: { item: ${'$'}inputs.item }
                    successCriteria:
                      - condition: ${'$'}statusCode == 201
                      - condition: ${'$'}response.body.status == "placed"
                    outputs: { orderId: ${'$'}response.body.id }
                  - stepId: getOrder
                    operationId: getOrder
                    parameters:
                      - { name: id, in: path, value: ${'$'}steps.createOrder.outputs.orderId }
                    successCriteria:
                      - condition: ${'$'}statusCode == 200
                    outputs: { status: ${'$'}response.body.status }
                outputs: { status: ${'$'}steps.getOrder.outputs.status }
            """.trimIndent()
        )
    }
}

class ArazzoMockTest {
    @Test
    fun `mock answers the steps in order from the examples, else from the source description`(@TempDir dir: File) {
        // The port is taken before the files are written because it is baked into the OpenAPI
        // servers entry.
        val port = freePort()
        val spec = writeOrderWorkflow(dir, port)
        val entry = ArazzoMockRunnerEntry()
        // NoOpShutdownRegistrar keeps the runner from registering anything with the JVM's
        // shutdown.
        val runner = entry.createMockRunnerWithArguments(null, listOf(spec.path), emptyList(), NoOpShutdownRegistrar)
        // execute blocks while the mock serves, so it runs on its own thread. Unmatched arguments
        // are allowed so the bare spec path is accepted.
        val worker = thread { CommandLine(runner).setUnmatchedArgumentsAllowed(true).execute(spec.path) }
        try {
            // checkReadiness suspends until the mock can answer. runBlocking holds the test until
            // then.
            runBlocking { runner.checkReadiness() }
            val client = HttpClient("http://localhost:$port")

            // The body equals the one the input context gives createOrder ({"item": "book"}), so
            // it matches that step's example.
            val created = client.execute(HttpRequest("POST", "/orders", mapOf("Content-Type" to "application/json"), JSONObjectValue(mapOf("item" to StringValue("book")))))
            // The body is passed as the assertion message, so a wrong status shows what the mock
            // answered.
            assertEquals(201, created.status, created.body.toStringLiteral())
            val order = created.body as JSONObjectValue
            // The criterion pins the order status the example answers with.
            assertEquals(StringValue("placed"), order.jsonObject["status"])
            // The id is read as a literal so it can be placed into the next path.
            val id = order.jsonObject.getValue("id").toStringLiteral()

            // The second step's example is the request that carries the first step's output, and
            // it answers alike each time.
            val fetched = client.execute(HttpRequest("GET", "/orders/$id"))
            assertEquals(200, fetched.status)
            // A repeat of the same request must return an identical body.
            assertEquals(fetched.body, client.execute(HttpRequest("GET", "/orders/$id")).body)

            // Another order is no example's: the source description answers it.
            val generated = client.execute(HttpRequest("GET", "/orders/${id.toLong() + 1}"))
            assertEquals(200, generated.status)
            assertNotEquals(fetched.body, generated.body)

            // No path in orders.yaml takes /customers.
            assertEquals(400, client.execute(HttpRequest("GET", "/customers")).status)
        } finally {
            // Closing the runner stops the server so execute can return. The join is limited to
            // five seconds so a stuck worker cannot hang the test.
            runner.close()
            worker.join(5000)
        }
    }
}

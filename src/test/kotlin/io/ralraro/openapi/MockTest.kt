/*
 * The OpenAPI mock as the mock command builds it through MockCommandProvider: stateless it answers
 * from the contract and rejects a request the contract does not accept with 400 and the mismatch;
 * with --server-type stateful, from a config whose source folder is relative, it keeps a POSTed resource (with a nested
 * object) and returns it on GET, and a missing one gets the declared ($ref) 404 schema.
 */
package io.ralraro.openapi

import io.ralraro.core.HttpRequest
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.lifecycle.NoOpShutdownRegistrar
import io.ralraro.openapi.internal.application.MockCommandProvider
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import io.ralraro.stub.RalraroMockRunner
import io.ralraro.test.HttpClient
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.io.File
import java.net.ServerSocket
import kotlin.concurrent.thread

/**
 * This spec is shared with the other tests in this package. It has a POST /pets (createPet, 201)
 * and a GET /pets/{id} with an integer id (getPet, 200 or 404 with an inline object). Pet requires
 * id and name, while NewPet requires only name.
 */
val petsSpec = """
openapi: 3.0.3
info: { title: Pets, version: "1" }
paths:
  /pets:
    post:
      operationId: createPet
      requestBody:
        required: true
        content:
          application/json:
            schema: { ${'$'}ref: '#/components/schemas/NewPet' }
      responses:
        '201':
          description: created
          content:
            application/json:
              schema: { ${'$'}ref: '#/components/schemas/Pet' }
  /pets/{id}:
    get:
      operationId: getPet
      parameters:
        - { name: id, in: path, required: true, schema: { type: integer } }
      responses:
        '200':
          description: found
          content:
            application/json:
              schema: { ${'$'}ref: '#/components/schemas/Pet' }
        '404':
          description: missing
          content:
            application/json:
              schema: { type: object, properties: { message: { type: string } } }
components:
  schemas:
    NewPet:
      type: object
      required: [name]
      properties: { name: { type: string } }
    Pet:
      type: object
      required: [id, name]
      properties: { id: { type: integer }, name: { type: string } }
""".trimIndent()

/**
 * The socket is bound to port 0 and closed again, so the returned port is free at that moment and
 * the caller binds it afresh.
 */
fun freePort(): Int = ServerSocket(0).use { it.localPort }

/** Runs the runner the way the mock command does and hands a client pointed at it to block. */
fun <T> serving(provider: MockCommandProvider, spec: File, config: File? = null, block: (HttpClient) -> T): T {
    val port = freePort()
    // With a config, the specs come from the config, so the spec path is passed positionally only
    // when there is no config.
    val positional = if (config == null) listOf(spec.path) else emptyList()
    val other = listOf("--port", port.toString(), "--host", "localhost")
    // The runner is built from the config path (null when there is none) plus the positional and
    // option lists.
    val runner: RalraroMockRunner = provider.createMockRunnerWithArguments(config?.path, positional, other, NoOpShutdownRegistrar)
    // args are the command-line form the runner is then executed with, built from the same two
    // lists.
    val args = provider.resolveArguments(positional, other)
    // execute runs on its own thread, which the finally block joins after close. Unmatched
    // arguments are allowed so that options the runner does not declare do not make picocli reject
    // the line.
    val worker = thread { CommandLine(runner).setUnmatchedArgumentsAllowed(true).execute(*args.toTypedArray()) }
    try {
        // Requests are sent only after readiness is confirmed. runBlocking is used because
        // checkReadiness suspends.
        runBlocking { runner.checkReadiness() }
        return block(HttpClient("http://localhost:$port"))
    } finally {
        // The steps run in a fixed order: close the runner, wait at most 5 s for its thread, then
        // close the provider. This holds even when block throws.
        runner.close()
        worker.join(5000)
        provider.close()
    }
}

/**
 * Every test writes its spec into a fresh temp folder and reaches the mock only through serving.
 */
class MockTest {
    @Test
    fun `stateless mock answers from the contract and rejects a mismatching request`(@TempDir dir: File) {
        val spec = dir.resolve("pets.yaml").apply { writeText(petsSpec) }
        serving(MockCommandProvider(InsightsReportOptionsWithConfig()), spec) { client ->
            val found = client.execute(HttpRequest("GET", "/pets/7"))
            assertEquals(200, found.status)
            assertTrue((found.body as JSONObjectValue).jsonObject["name"] is StringValue)

            // "seven" does not fit the integer path parameter. The 400 body is expected to name
            // the failing place as REQUEST.PATH.id.
            val mismatch = client.execute(HttpRequest("GET", "/pets/seven"))
            assertEquals(400, mismatch.status)
            assertTrue(mismatch.body.toStringLiteral().contains("REQUEST.PATH.id"), mismatch.body.toStringLiteral())
        }
    }

    @Test
    fun `stateful mock from a config with a relative source keeps a posted resource and returns it on get`(@TempDir dir: File) {
        // The spec is changed in two ways. The 404 schema becomes a $ref to Error. Because replace
        // acts on every occurrence, both NewPet and Pet gain a nested owner object. Error is
        // appended under schemas with the four-space indent of the other schemas, after a newline,
        // because trimIndent left no trailing one.
        val spec = dir.resolve("pets.yaml").apply {
            writeText(petsSpec.replace("schema: { type: object, properties: { message: { type: string } } }", "schema: { \$ref: '#/components/schemas/Error' }")
                .replace("name: { type: string } }", "name: { type: string }, owner: { type: object, properties: { name: { type: string } } } }") +
                "\n    Error: { type: object, properties: { message: { type: string } } }\n")
        }
        // The config declares one service whose definition reads pets.yaml from the relative
        // folder ".". The test can only pass if "." is resolved against the config's folder, since
        // the JVM's working directory is not the temp folder.
        val config = dir.resolve("ralraro.yaml").apply {
            writeText("version: 3\ndependencies:\n  services:\n    - service:\n        definitions:\n          - definition: { source: { filesystem: { directory: . } }, specs: [pets.yaml] }\n        runOptions: { openapi: { type: mock } }\n")
        }
        // serverType must be set before serving builds the runner.
        val provider = MockCommandProvider(InsightsReportOptionsWithConfig()).apply { serverType = "stateful" }
        // Passing the config makes serving drop the positional spec path.
        serving(provider, spec, config) { client ->
            val pet = JSONObjectValue(mapOf("name" to StringValue("Rex"), "owner" to JSONObjectValue(mapOf("name" to StringValue("Ann")))))
            // The request sets Content-Type to match the application/json request body the spec
            // declares.
            val created = client.execute(HttpRequest("POST", "/pets", mapOf("Content-Type" to "application/json"), pet))
            assertEquals(201, created.status, created.body.toStringLiteral())
            // The mock assigns the id and returns it as a NumberValue in the 201 body.
            val id = (created.body as JSONObjectValue).jsonObject.getValue("id") as NumberValue

            // The GET uses the id just returned, so a 200 shows the posted resource was kept.
            val fetched = client.execute(HttpRequest("GET", "/pets/${id.number}"))
            assertEquals(200, fetched.status)
            assertEquals(StringValue("Rex"), (fetched.body as JSONObjectValue).jsonObject["name"], fetched.body.toStringLiteral())

            // id + 1 was never posted, so a stateful mock has no such pet. toLong is applied
            // because the number's concrete type is not fixed.
            val missing = client.execute(HttpRequest("GET", "/pets/${id.number.toLong() + 1}"))
            assertEquals(404, missing.status)
            // The 404 body must follow the Error schema reached through $ref, which holds a string
            // message.
            assertTrue((missing.body as JSONObjectValue).jsonObject["message"] is StringValue, missing.body.toStringLiteral())
        }
    }
}

/* Workflow output discovery (J8) as external/Helpers calls it: a flow's single workflow over an OpenAPI source gives,
 * per step, its response body and headers with sample values; a flow with two workflows is refused. */
package io.ralraro.arazzo

import io.ralraro.arazzo.internal.output.OutputDiscoverer
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.pattern.ContractException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

class ModelJobsTest {
    @TempDir
    lateinit var dir: File

    /**
     * getPet's 200 JSON response requires both id and name, which are the keys the body sample
     * must carry.
     */
    private val petsApi = """
        openapi: 3.0.3
        info: {title: Pets, version: "1.0"}
        paths:
          /pets/{petId}:
            get:
              operationId: getPet
              parameters: [{name: petId, in: path, required: true, schema: {type: integer}}]
              responses:
                "200":
                  description: ok
                  content:
                    application/json:
                      schema: {type: object, required: [id, name], properties: {id: {type: integer}, name: {type: string}}}
    """.trimIndent()

    /**
     * One step, fetch, calls getPet with the literal petId 7. The four-space indent places the
     * item under workflows: inside the specification block.
     */
    private fun workflow(id: String) = """
        - workflowId: $id
          steps:
            - stepId: fetch
              operationId: getPet
              parameters: [{name: petId, in: path, value: 7}]
    """.trimIndent().prependIndent("    ")

    /**
     * The text wraps the Arazzo document under specification, next to a fileName. Only the first
     * interpolated line follows a margin bar; trimMargin leaves the later lines unchanged, which
     * works because workflow() has already indented each of them.
     */
    private fun flow(vararg workflowIds: String) = """
        |fileName: pets.arazzo.yaml
        |specification:
        |  arazzo: 1.0.1
        |  info: {title: Pets, version: "1.0"}
        |  sourceDescriptions: [{name: petsApi, url: ./pets.yaml, type: openapi}]
        |  workflows:
        |${workflowIds.joinToString("\n") { workflow(it) }}
    """.trimMargin()

    /**
     * dir is passed along, which is where the ./pets.yaml url is found.
     */
    private fun discover(flow: String) = OutputDiscoverer().discover(flow, dir, loadRalraroConfigIfAvailableElseDefault())

    @Test
    fun `each step offers its response body and headers with sample values`() {
        File(dir, "pets.yaml").writeText(petsApi)
        val outputs = discover(flow("fetchPet"))
        // The single step yields exactly two outputs, body first and then headers.
        assertEquals(listOf("fetch" to "\$response.body", "fetch" to "\$response.header"), outputs.map { it.stepId to it.name })
        val body = outputs.first()
        // The description joins the response status code and its media type.
        assertEquals("200 application/json", body.description)
        assertTrue(body.preferTextEditor)
        // The body offers one sample value, whose keys and value types follow the response schema.
        val sample = body.values.single() as Map<*, *>
        assertEquals(setOf("id", "name"), sample.keys)
        assertTrue(sample["id"] is Number && sample["name"] is String)
    }

    @Test
    fun `a flow with more than one workflow is refused`() {
        File(dir, "pets.yaml").writeText(petsApi)
        // Two workflow ids give two workflows, and discovery raises a ContractException.
        val error = assertThrows<ContractException> { discover(flow("one", "two")) }
        // orEmpty covers a null message; the message itself is the assertion text.
        assertTrue(error.message.orEmpty().contains("exactly one workflow"), error.message)
    }
}

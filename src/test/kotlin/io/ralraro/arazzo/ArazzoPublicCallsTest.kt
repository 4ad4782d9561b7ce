/*
 * The calls other programs make: parseArazzoFromFile, getWorkflowServers and
 * generateSkeletonMermaid read a workflow document, and WorkflowMock serves it while telling its
 * hooks which step each exchange belongs to (and from which input context's example it was
 * answered), and drawing the flow; the skeleton diagram's labels and goto edges.
 */
package io.ralraro.arazzo

import io.ralraro.arazzo.external.ParsedStep
import io.ralraro.arazzo.external.WorkFlowMockHook
import io.ralraro.arazzo.external.WorkflowMock
import io.ralraro.arazzo.external.WorkflowMockEvent
import io.ralraro.arazzo.external.generateSkeletonMermaid
import io.ralraro.arazzo.external.getWorkflowServers
import io.ralraro.arazzo.external.parseArazzoFromFile
import io.ralraro.core.HttpRequest
import io.ralraro.core.RalraroConfig
import io.ralraro.core.lifecycle.NoOpShutdownRegistrar
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.openapi.freePort
import io.ralraro.reporter.model.TestResult
import io.ralraro.test.HttpClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

class ArazzoPublicCallsTest {
    @Test
    fun `public calls read the document and the workflow mock reports each exchange to its hooks`(@TempDir dir: File) {
        val port = freePort()
        // reorder calls placeOrder of the same document, which must not make a hook hear an exchange twice.
        val spec = writeOrderWorkflow(dir, port).apply { appendText("\n  - workflowId: reorder\n    steps:\n      - { stepId: again, workflowId: placeOrder, parameters: [ { name: item, value: book } ] }\n") }

        val workflows = parseArazzoFromFile(spec)
        // Workflows come back in document order.
        assertEquals(listOf("placeOrder", "reorder"), workflows.map { it.id })
        // Each step of placeOrder is paired with the kind of its operation, here OpenAPI for both.
        assertEquals(listOf(ParsedStep("createOrder", "OpenAPI"), ParsedStep("getOrder", "OpenAPI")), workflows.first().steps)
        // The single source description yields one entry. Its server is the URL paired with its
        // description.
        assertEquals(listOf("http://localhost:$port" to "mock"), getWorkflowServers(spec).single().servers)
        assertTrue(generateSkeletonMermaid(spec, RalraroConfig()).contains("createOrder"))

        // Thread-safe lists are used because hooks may be called from the mock's server threads
        // while the test thread reads them later.
        val events = CopyOnWriteArrayList<WorkflowMockEvent.Interaction>()
        val diagrams = CopyOnWriteArrayList<String>()
        val hook = object : WorkFlowMockHook {
            // Only Interaction events are kept. Other event kinds are ignored.
            override fun onEvent(event: WorkflowMockEvent) { if (event is WorkflowMockEvent.Interaction) events += event }
            override fun onDiagram(flowName: String, diagram: String) { diagrams += flowName }
        }
        // use closes the mock at the end of the block, so every exchange has been reported before
        // the assertions run.
        WorkflowMock(spec, null, listOf(hook), RalraroConfig(), NoOpShutdownRegistrar).use { mock ->
            mock.start()
            assertTrue(mock.isReady())
            val client = HttpClient("http://localhost:$port")
            val created = client.execute(HttpRequest("POST", "/orders", mapOf("Content-Type" to "application/json"), JSONObjectValue(mapOf("item" to StringValue("book")))))
            val id = (created.body as JSONObjectValue).jsonObject.getValue("id").toStringLiteral()
            // An id one past the created one is no example's, so its answer comes from the source
            // description.
            client.execute(HttpRequest("GET", "/orders/${id.toLong() + 1}"))
            client.execute(HttpRequest("GET", "/customers"))
        }

        // Three exchanges give exactly three events, even though reorder also runs placeOrder. A
        // request no operation takes is reported under the step "Unknown".
        assertEquals(listOf("createOrder", "getOrder", "Unknown"), events.map { it.step })
        assertEquals("Request matched step 'createOrder' in workflow 'placeOrder' for scenario 'DEFAULT'", events[0].name)
        // An answer from the source description names no input context.
        assertEquals("Request matched step 'getOrder' in workflow 'placeOrder'", events[1].name)
        // The unmatched /customers request carries the MissingInSpec result.
        assertEquals(TestResult.MissingInSpec, events[2].stubResult)
        // The hook receives two diagrams, both under the name "Flow1".
        assertEquals(listOf("Flow1", "Flow1"), diagrams)
    }

    @Test
    fun `the skeleton diagram escapes quotes in a condition and sends a goto to the target workflow's node`(@TempDir dir: File) {
        // Here reorder's step has an onFailure goto that targets the placeOrder workflow instead
        // of a step.
        val spec = writeOrderWorkflow(dir, freePort()).apply { appendText("\n  - workflowId: reorder\n    steps:\n      - { stepId: again, workflowId: placeOrder, parameters: [ { name: item, value: book } ], onFailure: [ { name: back, type: goto, workflowId: placeOrder } ] }\n") }
        val diagram = generateSkeletonMermaid(spec, RalraroConfig())
        // The node id is "id_" plus the lower-case hex of the name's bytes. For example, "p"
        // becomes 70 and "l" becomes 6c.
        val placeOrderNode = "id_" + "placeOrder".toByteArray().joinToString("") { "%02x".format(it) }
        // The goto is drawn as a dotted edge labelled True that leads to the target workflow's
        // node.
        assertTrue("-. True .-> $placeOrderNode" in diagram, diagram)
        // The raw string holds a literal backslash, so the diagram must contain the condition's
        // quotes escaped as \".
        assertTrue("""== \"placed\")""" in diagram, diagram)
    }
}

/*
 * The Arazzo test job just behind its licence check: the spec is loaded as ArazzoContractTests loads
 * it, each input context runs through TestRunner (the seam that takes the check) against a loopback
 * server, and the reports are written by CoverageReportGenerator. One workflow passes an output on,
 * one fails a criterion, one retries and one calls another workflow. Then the rules the engine rests
 * on: criteria, the step order actions give, how input contexts layer their values, the Basic
 * credentials a security profile sends and the server an async step reports. From the command
 * line, a run that fails before its steps names the failure.
 */
package io.ralraro.arazzo

import com.sun.net.httpserver.HttpServer
import io.ralraro.arazzo.internal.commands.ArazzoTestCommand
import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.execution.ActionOutcome
import io.ralraro.arazzo.internal.execution.ArazzoContractTests
import io.ralraro.arazzo.internal.execution.ArazzoStep
import io.ralraro.arazzo.internal.execution.ExecutionResult
import io.ralraro.arazzo.internal.execution.LicenseCheck
import io.ralraro.arazzo.internal.execution.LookupFailure
import io.ralraro.arazzo.internal.execution.StepOutcome
import io.ralraro.arazzo.internal.execution.TestRunner
import io.ralraro.arazzo.internal.execution.WorkflowDocument
import io.ralraro.arazzo.internal.execution.WorkflowInputs
import io.ralraro.arazzo.internal.execution.WorkflowListener2
import io.ralraro.arazzo.internal.execution2.WorkflowCursor
import io.ralraro.arazzo.internal.http.RequestContext
import io.ralraro.arazzo.internal.oauth.AuthCredential
import io.ralraro.arazzo.internal.oauth.CredentialLocation
import io.ralraro.arazzo.internal.oauth.JitAuthOutcome
import io.ralraro.arazzo.internal.oauth.JitAuthenticator
import io.ralraro.arazzo.internal.oauth.SecretValueSource
import io.ralraro.arazzo.internal.oauth.TokenClient
import io.ralraro.arazzo.internal.oauth2.BasicPartial
import io.ralraro.arazzo.internal.oauth2.SecurityPartial
import io.ralraro.arazzo.internal.parser.models.step.StepObjectAction
import io.ralraro.arazzo.internal.report.ArazzoReportSpecSource
import io.ralraro.arazzo.internal.report.ArazzoTestResultRecord
import io.ralraro.arazzo.internal.report.ArazzoWorkflowOutput
import io.ralraro.arazzo.internal.report.CoverageReportGenerator
import io.ralraro.arazzo.internal.report.summarize
import io.ralraro.arazzo.internal.workflow.AsyncApiData
import io.ralraro.arazzo.internal.workflow.AsyncStep
import io.ralraro.arazzo.internal.workflow.CriteriaType
import io.ralraro.arazzo.internal.workflow.HttpStep
import io.ralraro.arazzo.internal.workflow.OpenApiData
import io.ralraro.arazzo.internal.workflow.SuccessCriterion
import io.ralraro.arazzo.internal.workflow.Workflow
import io.ralraro.conversions.BasicAuthSecurityScheme
import io.ralraro.core.HttpRequest
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.value.StringValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger

class ArazzoTestJobTest {
    @Test
    fun `workflows run against a loopback server, with outputs passed on, a failing criterion named, a retry, a workflow call and reports`(@TempDir dir: File) {
        // This counts calls to every path other than /login and /orders. In this API, that means
        // /stock.
        val stockCalls = AtomicInteger()
        // Port 0 lets the OS pick a free port. It is read back from server.address.port when the
        // spec is written.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/") { exchange ->
                val body = exchange.requestBody.readBytes().decodeToString()
                val (status, answer) = when (exchange.requestURI.path) {
                    "/login" -> 200 to """{"token": "tok-${Regex("\"user\"\\s*:\\s*\"(\\w+)\"").find(body)?.groupValues?.get(1)}"}"""
                    "/orders" -> if (exchange.requestHeaders.getFirst("X-Token") == "tok-ann") 200 to """{"count": 2}""" else 401 to "{}"
                    else -> if (stockCalls.incrementAndGet() == 1) 503 to "{}" else 200 to """{"left": 5}"""
                }
                exchange.responseHeaders.add("Content-Type", "application/json")
                // The answers are ASCII, so the character length equals the byte count sent as
                // Content-Length.
                exchange.sendResponseHeaders(status, answer.length.toLong())
                // Closing the body stream completes the exchange.
                exchange.responseBody.use { it.write(answer.toByteArray()) }
            }
            start()
        }
        val reportDir = dir.resolve("html")
        // The report directory comes from this system property. It is cleared in finally so later
        // tests do not write there.
        System.setProperty("ARAZZO_REPORT_DIR", reportDir.path)
        try {
            // The API is written before loading because its server URL holds the loopback port.
            dir.resolve("shop.yaml").writeText(shopApi("http://localhost:${server.address.port}"))
            dir.resolve("shop.arazzo_input.json").writeText("""{"order": {"DEFAULT": {"user": "ann"}}}""")
            // The loaded spec carries the workflows, the input file read beside the document, and
            // the ids used for records and reports.
            val spec = ArazzoContractTests().loadExecutedArazzoSpec(dir.resolve("shop.arazzo.yaml").apply { writeText(shopWorkflows) }.path)
            val workflows = spec.feature.steps
            val records = mutableListOf<ArazzoTestResultRecord>()
            val outputs = mutableListOf<ArazzoWorkflowOutput>()
            val outcomes = mutableMapOf<String, String>()
            val start = System.currentTimeMillis()
            // One input context is run per context name found for the listed workflows.
            WorkflowInputs(spec.inputFile).contextsForWorkflows(workflows.map { it.workflowId }).forEach { context ->
                val hooks = WorkflowListener2 { workflow, output -> outputs += ArazzoWorkflowOutput(spec.id, workflow.workflowId, context.name, output) }
                // The no-op LicenseCheck lets the runner proceed. use closes the runner after its
                // tests have executed.
                TestRunner(context, workflows = workflows.map { it.withStepDefaults() }, licenseCheck = LicenseCheck { }, hooks = hooks).use { runner ->
                    runner.runTests { result, name -> records += ArazzoTestResultRecord(context, result, name, spec.id, spec.displayName) }.forEach { test ->
                        outcomes[test.displayName] = runCatching { test.executable.execute() }.exceptionOrNull()?.javaClass?.simpleName ?: "passed"
                    }
                }
            }
            // The generator receives the run's start and end times together with the step records
            // and workflow outputs. It writes into the directory set above.
            CoverageReportGenerator(RalraroConfig(), listOf(ArazzoReportSpecSource(spec.id, spec.feature, spec.displayName, spec.specification)),
                start, System.currentTimeMillis(), operations = records, records = outputs).generateReports()

            fun resultsOf(workflow: String, step: String) = records.filter { it.workflow == workflow && it.step == step }.map { it.testResultText }
            // The step succeeds only if login's token tok-ann was forwarded in X-Token.
            assertEquals(listOf("success"), resultsOf("order", "orders"))
            // Each recorded output of order and reorder carries count 2.
            assertEquals(listOf(mapOf("count" to 2), mapOf("count" to 2)), outputs.filter { it.workflowId in setOf("order", "reorder") }.map { it.outputs })
            // audit's parameter references the component whose value is tok-ann but sets "stale"
            // itself. The failure (401) shows the step's value takes precedence over the
            // component's.
            assertEquals(listOf("failed"), resultsOf("audit", "orders"))
            // Only the unsatisfied criterion remains after filtering, naming the condition that
            // failed.
            assertEquals(listOf("\$statusCode == 200"), records.single { it.workflow == "audit" }.criteriaResults.filterNot { it.satisfied }.map { it.criteria.condition })
            // The retry yields two results for the step: the 503 attempt failed and the second
            // attempt succeeded.
            assertEquals(listOf("failed", "success"), resultsOf("stock", "check"))
            // Two server calls in total show the retry stopped after its first success, within
            // retryLimit 2.
            assertEquals(2, stockCalls.get())
            // The called workflow runs with user ann, so its count of 2 satisfies callOrder's
            // criterion.
            assertEquals(listOf("success"), resultsOf("reorder", "callOrder"))
            // mutableMapOf keeps insertion order, so the outcomes list follows the order in which
            // the tests ran.
            assertEquals(listOf("passed", "passed", "AssertionFailedError", "TestAbortedException", "passed", "passed"), outcomes.values.toList())
            val html = reportDir.resolve("index.html").readText()
            // The HTML report embeds audit's unsatisfied criterion and its Failed status.
            assertTrue("audit" in html && "\"satisfied\":false" in html && "Failed" in html)
            assertTrue(listOf("styles.css", "index.js", "ralraro-logo.svg").all { reportDir.resolve("assets/$it").isFile })
            // The outputs file is pretty-printed with a space before the colon.
            assertTrue(reportDir.resolve("workflow_outputs.json").readText().contains("\"count\" : 2"))
        } finally {
            System.clearProperty("ARAZZO_REPORT_DIR")
            // stop(0) closes the server without waiting for open exchanges.
            server.stop(0)
        }
    }

    @Test
    fun `test from the command line names each failure with its message and exits 1`(@TempDir dir: File) {
        // No input file is written, so the run fails before any step is sent.
        dir.resolve("shop.yaml").writeText(shopApi("http://localhost:1"))
        val spec = dir.resolve("shop.arazzo.yaml").apply { writeText(shopWorkflows) }
        // The destructured pair holds the exit code and the text captured from standard output.
        val (exitCode, out) = withCapturedOut { ArazzoTestCommand().apply { contractPaths = listOf(spec.path) }.runTests() }
        assertEquals(1, exitCode)
        // The input-file failure must be named exactly once, with its message.
        assertEquals(1, Regex("failed: Input file not found at .*shop.arazzo_input.json").findAll(out).count(), out)
    }

    @Test
    fun `simple criteria compare values of the step, regex criteria match the value their context names`() {
        // The criteria read these values by path. For example, $response.body.count resolves to 2.
        val values = mapOf("statusCode" to 200, "response" to mapOf("body" to mapOf("token" to "tok-ann", "count" to 2)))
        // Both parts hold: the status code is 200 and the count 2 is greater than 1.
        assertTrue(SuccessCriterion("\$statusCode == 200 && \$response.body.count > 1").evaluate(values).isSuccess())
        // The token is tok-ann, so the single-quoted literal 'tok-bob' makes the comparison false.
        assertFalse(SuccessCriterion("\$statusCode == 200 && \$response.body.token == 'tok-bob'").evaluate(values).isSuccess())
        // The REGEX criterion matches the value named by its third argument, here the token
        // tok-ann.
        assertTrue(SuccessCriterion("^tok-[a-z]+$", CriteriaType.REGEX, "\$response.body.token").evaluate(values).isSuccess())
        assertFalse(SuccessCriterion("^[0-9]+$", CriteriaType.REGEX, "\$response.body.token").evaluate(values).isSuccess())
    }

    @Test
    fun `goto skips the steps it jumps over, end skips the rest of the workflow and the next selected workflow follows`() {
        // Every step shares one OpenAPI source, so only step ids and order matter to the cursor.
        fun workflow(id: String, vararg stepIds: String) =
            Workflow(workflowId = id, steps = stepIds.map { HttpStep(stepId = it, apiData = OpenApiData("shop", "shop.yaml", ArazzoSettings())) }, resolver = Resolver())
        // The cursor walks w's steps a, b, c, d, then v's step e.
        val cursor = WorkflowCursor.build(listOf(workflow("w", "a", "b", "c", "d"), workflow("v", "e")))
        val first = cursor.firstStep()!!
        // Going from a to c puts the cursor at c and reports b as skipped.
        val jumped = cursor.advance(first).step(first, StepOutcome.Goto(LookupFailure.StepNotFound("c")))
        assertEquals("c", jumped.state.firstStep()?.step?.stepId)
        assertEquals(listOf("b"), jumped.skipped.map { it.step.stepId })
        val atC = jumped.state.firstStep()!!
        // End at c skips d, the rest of w, and moves to the next workflow.
        val ended = jumped.state.advance(atC).step(atC, StepOutcome.End)
        assertEquals(listOf("d"), ended.skipped.map { it.step.stepId })
        val atE = ended.state.firstStep()!!
        assertEquals("v" to "e", atE.workflow.workflowId to atE.step.stepId)
        // Continuing after v's only step leaves nothing to run.
        assertTrue(ended.state.advance(atE).step(atE, StepOutcome.Continue).state.isDone)
    }

    @Test
    fun `input contexts layer global, workflow and named values, also for a workflow without the context, and a named context asserts its outcome`() {
        // The DEFAULT key holds global values. Each workflow key maps context names to values, and
        // a name such as "orders.fail" also carries an assertion.
        val inputs = WorkflowInputs(
            mapOf(
                "DEFAULT" to json("""{"region": "eu", "user": "anon"}"""),
                "order" to json("""{"DEFAULT": {"user": "ann"}, "orders.fail": {"user": "bob"}}"""),
                "stock" to json("""{"bulk": {"sku": "a"}}"""),
            )
        )
        val contexts = inputs.contextsFor("order").associateBy(ArazzoStep::name)
        // Global region eu is kept, and the workflow's DEFAULT user ann replaces the global anon.
        assertEquals(mapOf("region" to StringValue("eu"), "user" to StringValue("ann")), contexts.getValue("DEFAULT").valuesFor("order"))
        assertEquals(StringValue("bob"), contexts.getValue("orders.fail").valuesFor("order")["user"])
        // The name "orders.fail" is read as step "orders" expected to fail.
        val assertion = contexts.getValue("orders.fail").inputAssertFor("order")!!
        assertEquals("orders" to ActionOutcome.FAIL, assertion.stepId to assertion.expectation)
        // A DEFAULT context asserts no outcome.
        assertEquals(null, contexts.getValue("DEFAULT").inputAssertFor("order"))
        val combined = inputs.contextsForWorkflows(listOf("order", "stock")).associateBy(ArazzoStep::name)
        // stock has no DEFAULT context, so its values fall back to the global ones, giving user
        // anon.
        assertEquals(mapOf("region" to StringValue("eu"), "user" to StringValue("anon")), combined.getValue("DEFAULT").valuesFor("stock"))
    }

    @Test
    fun `a Basic profile sends username and password together, and an async step reports its own channel's server`(@TempDir dir: File) {
        // The username and password are read from two environment variables that are present on
        // most systems.
        val profile = SecurityPartial(basic = BasicPartial(SecretValueSource.EnvSecretValueSource("HOME"), SecretValueSource.EnvSecretValueSource("PATH")))
        // Basic credentials need no token request, so any call to send fails the test.
        val noRequests = object : RequestContext { override fun send(request: HttpRequest, label: String) = error("no request") }
        // The expected value is "username:password" in Base64.
        val token = Base64.getEncoder().encodeToString("${System.getenv("HOME")}:${System.getenv("PATH")}".toByteArray())
        // The credential goes in the Authorization header as "Basic " followed by the encoded
        // pair.
        assertEquals(JitAuthOutcome.Success(AuthCredential(CredentialLocation.HEADER, "Authorization", "Basic $token")),
            JitAuthenticator(TokenClient()).authenticate(profile.toSecurityConfig(), noRequests, BasicAuthSecurityScheme()))

        val events = dir.resolve("events.yaml").apply { writeText(eventsApi) }
        // sendOrder's channel refers to server second, so its host should be reported rather than
        // the first server's.
        val step = AsyncStep(stepId = "order", operationId = "sendOrder", apiData = AsyncApiData("events", events.path, ArazzoSettings()), action = StepObjectAction.Send)
        val workflow = Workflow(workflowId = "place", steps = listOf(step), resolver = Resolver())
        assertEquals("localhost:19092", summarize(ExecutionResult(workflow, step, Result.Success(), WorkflowDocument(), WorkflowDocument())).baseUrl)
    }

    /**
     * The two servers have distinct hosts, so reporting the wrong channel's server would show in
     * the assertion.
     */
    private val eventsApi = """
        asyncapi: 3.0.0
        info: {title: Events, version: 1.0.0}
        servers:
          first: {host: "localhost:19091", protocol: kafka}
          second: {host: "localhost:19092", protocol: kafka}
        channels:
          audit: {address: audit, servers: [{${'$'}ref: '#/servers/first'}], messages: {A: {payload: {type: object}}}}
          orders: {address: orders, servers: [{${'$'}ref: '#/servers/second'}], messages: {O: {payload: {type: object}}}}
        operations:
          sendAudit: {action: send, channel: {${'$'}ref: '#/channels/audit'}}
          sendOrder: {action: send, channel: {${'$'}ref: '#/channels/orders'}}
    """.trimIndent()

    private fun json(text: String) = io.ralraro.core.pattern.parsedJsonValue(text)

    /**
     * The base URL is a parameter so each test can point the API at its own server or at an
     * unreachable one.
     */
    private fun shopApi(baseUrl: String) = """
        openapi: 3.0.3
        info: {title: Shop, version: 1.0.0}
        servers:
          - url: $baseUrl
        paths:
          /login:
            post:
              operationId: login
              requestBody:
                content:
                  application/json:
                    schema: {type: object, properties: {user: {type: string}}}
              responses:
                '200':
                  description: a token
                  content:
                    application/json:
                      schema: {type: object, properties: {token: {type: string}}}
          /orders:
            get:
              operationId: listOrders
              parameters:
                - {name: X-Token, in: header, required: true, schema: {type: string}}
              responses:
                '200':
                  description: the orders
                  content:
                    application/json:
                      schema: {type: object, properties: {count: {type: integer}}}
                '401': {description: unknown token}
          /stock:
            get:
              operationId: stock
              responses:
                '200':
                  description: stock left
                  content:
                    application/json:
                      schema: {type: object, properties: {left: {type: integer}}}
    """.trimIndent()

    /**
     * order passes login's token on. audit overrides a component parameter's value with "stale".
     * stock retries on failure. reorder calls order by workflowId and checks its output.
     */
    private val shopWorkflows = """
        arazzo: 1.0.1
        info: {title: Shop, version: 1.0.0}
        sourceDescriptions:
          - {name: shop, url: shop.yaml, type: openapi}
        workflows:
          - workflowId: order
            inputs: {type: object, properties: {user: {type: string}}}
            steps:
              - stepId: login
                operationId: login
                requestBody:
                  contentType: application/json
                  payload: {user: ${'$'}inputs.user}
                successCriteria: [{condition: ${'$'}statusCode == 200}]
                outputs: {token: ${'$'}response.body#/token}
              - stepId: orders
                operationId: listOrders
                parameters:
                  - {name: X-Token, in: header, value: ${'$'}steps.login.outputs.token}
                successCriteria: [{condition: ${'$'}statusCode == 200}]
                outputs: {count: ${'$'}response.body#/count}
            outputs: {count: ${'$'}steps.orders.outputs.count}
          - workflowId: audit
            steps:
              - stepId: orders
                operationId: listOrders
                parameters:
                  - {reference: ${'$'}components.parameters.token, value: stale}
                successCriteria: [{condition: ${'$'}statusCode == 200}]
          - workflowId: stock
            steps:
              - stepId: check
                operationId: stock
                successCriteria: [{condition: ${'$'}statusCode == 200}]
                onFailure: [{name: again, type: retry, retryAfter: 0, retryLimit: 2}]
          - workflowId: reorder
            steps:
              - stepId: callOrder
                workflowId: order
                parameters: [{name: user, value: ann}]
                successCriteria: [{condition: ${'$'}outputs.count == 2}]
                outputs: {count: ${'$'}outputs.count}
            outputs: {count: ${'$'}steps.callOrder.outputs.count}
        components:
          parameters:
            token: {name: X-Token, in: header, value: tok-ann}
    """.trimIndent()
}

/*
 * The studio and proxy jobs against loopback servers: `proxy --live` forwards and records through LiveProxyCommand;
 * `studio` starts the studio server, whose proxy keeps its keystore in the data folder; the studio server starts a
 * proxy, lists its traffic, mocks and unmocks an exchange and stops it, and closes an idle proxy; the start and
 * settings rules; the OpenAPI example update (against a bundled copy) and fix; an AsyncAPI spec's examples session;
 * an AsyncAPI mock's events on the session channel; and fixture records laid out around a test's own exchanges.
 */
package io.ralraro.studio

import com.sun.net.httpserver.HttpServer
import io.ralraro.core.HttpRequest
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.internal.message.AsyncMessage
import io.ralraro.async.internal.mock.AsyncMockImpl
import io.ralraro.async.internal.spec.ExecutionContext2
import io.ralraro.core.RalraroConfig
import io.ralraro.core.config.toRalraroConfig
import io.ralraro.core.Result
import io.ralraro.enterprise.exec.internal.LiveProxyCommand
import io.ralraro.enterprise.internal.fixture.ExecutionTiming
import io.ralraro.enterprise.internal.fixture.FixtureExecutionRecord
import io.ralraro.enterprise.internal.fixture.FixtureExecutionStack
import io.ralraro.enterprise.internal.fixture.FixtureRequest
import io.ralraro.enterprise.internal.fixture.FixtureType
import io.ralraro.studio.internal.core.studio.dto.TestData
import io.ralraro.studio.internal.core.studio.dto.mock.IOData
import io.ralraro.studio.internal.core.studio.fixtures.FixtureRecorder
import io.ralraro.studio.internal.core.studio.fixtures.attachFixtures
import io.ralraro.studio.application.RalraroStudioCommand
import io.ralraro.studio.internal.core.studio.mock.AsyncMocks
import io.ralraro.studio.internal.core.studio.server.StudioServer
import io.ralraro.studio.internal.proxy.LiveProxyCallable
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse
import java.security.KeyStore
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread
import java.net.http.HttpRequest as JdkRequest

/**
 * Each test starts its own loopback servers on freshly picked ports and stops them in finally. The
 * exceptions are the studio command thread, which is a daemon, and the fixture test, which starts
 * no server.
 */
class StudioJobsTest {
    /**
     * JUnit injects a fresh temp folder before each test. Configs, data folders, specs and
     * examples all live under it.
     */
    @TempDir
    lateinit var dir: File

    /**
     * This plain JDK client is shared by the get and post helpers; the HTTP/2 test builds its own.
     */
    private val client = HttpClient.newHttpClient()
    private val json = ObjectMapper()

    /**
     * This private helper binds port 0 and closes the socket again to get a free port.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    /**
     * The target binds an OS-chosen port on 127.0.0.1. Because HttpServer matches contexts by path
     * prefix, every path starting with /pets gets 200 with {"id":1} as JSON.
     */
    private fun target() = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/pets") { exchange ->
            val body = """{"id":1}""".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    /**
     * The response body is read as a String. Connection errors are thrown to the caller, which
     * getWhenUp relies on.
     */
    private fun get(url: String): HttpResponse<String> = client.send(JdkRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.ofString())

    /**
     * The body is sent as JSON with an explicit Content-Type header, as the studio endpoints below
     * expect.
     */
    private fun post(url: String, body: String): HttpResponse<String> = client.send(
        JdkRequest.newBuilder(URI(url)).header("Content-Type", "application/json").POST(BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.ofString()
    )

    /** The proxy starts in the background, so the first call waits until it listens. */
    private fun getWhenUp(url: String): HttpResponse<String> {
        // The helper makes up to 100 attempts, 100 ms apart, swallowing failures. Because repeat
        // is inline, the return inside runCatching leaves getWhenUp with the first successful
        // response.
        repeat(100) { runCatching { return get(url) }; Thread.sleep(100) }
        // The final attempt is not caught, so a proxy that never came up fails the test with the
        // real connection error.
        return get(url)
    }

    @Test
    fun `proxy --live forwards a request to the configured target and records it`() {
        val target = target()
        val port = freePort()
        // The target's URL and the proxy port come only from the config. The command line below
        // adds just --live, -c and --host.
        val config = dir.resolve("ralraro.yaml").apply {
            writeText("ralraro:\n  proxy:\n    targetBaseURL: http://127.0.0.1:${target.address.port}\n    port: $port\n")
        }
        val commandLine = CommandLine(LiveProxyCommand())
        // The ParseResult from parseArgs is handed to runProxy directly, bypassing execute.
        val parsed = commandLine.parseArgs("--live", "-c", config.path, "--host", "127.0.0.1")
        // The exit code starts at -1, so a runProxy that never returns cannot pass as 0.
        val exit = AtomicInteger(-1)
        // runProxy blocks while the proxy serves, so it runs on its own thread and stores its exit
        // code when it ends.
        val runner = thread { exit.set(commandLine.getCommand<LiveProxyCommand>().runProxy(parsed)) }
        try {
            val response = getWhenUp("http://127.0.0.1:$port/pets")
            assertEquals(200, response.statusCode())
            assertEquals("""{"id":1}""", response.body())
            // The recordings file is expected in the temp folder next to the config, and it must
            // already name /pets while the proxy still runs.
            assertTrue(dir.resolve("proxy_recordings.yaml").readText().contains("/pets"))
        } finally {
            // The proxy thread is interrupted and given up to 10 s to end before the target is
            // stopped.
            runner.interrupt()
            runner.join(10_000)
            target.stop(0)
        }
        // This check comes after finally so that it sees the exit code set once the interrupted
        // runProxy has returned.
        assertEquals(0, exit.get())
    }

    @Test
    fun `live and recording modes refuse each other's options, and live mode needs a target`() {
        val live = CommandLine(LiveProxyCommand())
        // In live mode the port must come from the config. --port on the command line is refused
        // with this exact message.
        val error = assertThrows<CommandLine.ParameterException> { live.getCommand<LiveProxyCommand>().runProxy(live.parseArgs("--live", "--port", "9000")) }
        assertEquals("Arguments are not supported in live mode", error.message)
        val recording = CommandLine(LiveProxyCommand())
        // Without --live the same command is in recording mode, and -c is refused there.
        assertThrows<CommandLine.ParameterException> { recording.getCommand<LiveProxyCommand>().runProxy(recording.parseArgs("-c", "x.yaml")) }
        // A config that sets a proxy port but no targetBaseURL.
        val config = dir.resolve("ralraro.yaml").apply { writeText("ralraro:\n  proxy:\n    port: 1\n") }
        // LiveProxyCallable reports a missing target through its return value of 1, not by
        // throwing.
        assertEquals(1, LiveProxyCallable().apply { setConfigFile(config.path) }.call())
    }

    @Test
    fun `studio starts the studio server, and its proxy keeps its keystore in the data folder`() {
        val port = freePort()
        val proxyPort = freePort()
        // The studio command runs on a daemon thread, so it cannot keep the JVM alive after the
        // test. Recordings and certificates go under rec.
        thread(isDaemon = true) { CommandLine(RalraroStudioCommand()).execute("--host", "127.0.0.1", "--port", "$port", "--data-dir", dir.resolve("rec").path) }
        val api = "http://127.0.0.1:$port"
        // getWhenUp waits for the studio to listen; the root page is expected to say the UI is not
        // part of this build.
        assertTrue(getWhenUp("$api/").body().contains("not part of this build"))
        // Port 1 on loopback is used as a target nothing answers, so every forwarded request fails
        // and the proxy answers 502.
        fun start(settings: String) = post("$api/proxy/start", """{"targetBaseURL":"http://127.0.0.1:1","host":"127.0.0.1","port":$proxyPort,"settings":$settings}""")
        // keyStoreDir is only a folder name, yet the proxy comes up on https.
        assertTrue(start("""{"cert":{"keyStoreDir":"certs"}}""").body().contains("\"scheme\":\"https\""))
        // The relative folder certs is resolved under the data folder rec, where a ralraro.jks
        // keystore must now exist.
        assertTrue(dir.resolve("rec/certs/ralraro.jks").isFile)
        // Status is polled up to 50 times, 100 ms apart, until it reports running.
        repeat(50) { if (!get("$api/proxy/status").body().contains("\"running\":\"true\"")) Thread.sleep(100) }
        // Over HTTP/2 a GET ends its stream with its headers; the proxy still answers (502: its target is unreachable).
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(KeyStore.getInstance(dir.resolve("rec/certs/ralraro.jks"), "forgotten".toCharArray())) }
        // This client speaks only HTTP/2 over TLS and trusts the proxy's own keystore. That
        // keystore is opened with the password "forgotten", the one this test uses for it.
        val http2 = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2)
            .sslContext(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }).build()
        // The request goes to localhost on the proxy port. The 10 s timeout bounds the wait if the
        // proxy never ends the stream.
        val answer = http2.send(JdkRequest.newBuilder(URI("https://localhost:$proxyPort/pets")).timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.ofString())
        // Version and status are compared as one pair, so a reply that falls back to HTTP/1.1
        // fails even with status 502.
        assertEquals(HttpClient.Version.HTTP_2 to 502, answer.version() to answer.statusCode())
        assertEquals(200, post("$api/proxy/stop", "{}").statusCode())
        // These settings point keyStore at the file the first start created, by a path relative to
        // the data folder.
        val settings = """{"cert":{"keyStore":"certs/ralraro.jks"}}"""
        // The settings are validated before use and must pass, because the file now exists.
        assertEquals(200, post("$api/proxy/settings/validate", settings).statusCode())
        assertEquals(200, start(settings).statusCode())
        // The second start is stopped without checking the answer, only to shut the proxy down.
        post("$api/proxy/stop", "{}")
    }

    @Test
    fun `studio server closes a proxy once it is idle for the timeout`() {
        val studioPort = freePort()
        // proxyIdleTimeout is set to 200. The proxy below receives no traffic, and the test checks
        // it one second later.
        val studio = StudioServer("127.0.0.1", studioPort, dir, null, null, RalraroConfig(), proxyIdleTimeout = 200).apply { start(false) }
        try {
            // The start answer is not checked; only the status read after the wait matters.
            post("http://127.0.0.1:$studioPort/proxy/start", """{"targetBaseURL":"http://127.0.0.1:1","host":"127.0.0.1","port":${freePort()}}""")
            Thread.sleep(1000)
            // With no traffic for longer than the timeout, the studio must have closed the proxy
            // by itself.
            assertTrue(get("http://127.0.0.1:$studioPort/proxy/status").body().contains("\"running\":\"false\""))
        } finally {
            studio.stop()
        }
    }

    @Test
    fun `studio server proxies, lists, mocks, unmocks and stops`() {
        val target = target()
        val studioPort = freePort()
        val proxyPort = freePort()
        // This studio is given the data folder name "data", unlike the other tests, which pass
        // null.
        val studio = StudioServer("127.0.0.1", studioPort, dir, "data", null, RalraroConfig()).apply { start(false) }
        val api = "http://127.0.0.1:$studioPort"
        try {
            // No cert settings are sent, so this proxy runs on plain http, which the next
            // assertion checks.
            val start = post("$api/proxy/start", """{"targetBaseURL":"http://127.0.0.1:${target.address.port}","host":"127.0.0.1","port":$proxyPort}""")
            assertEquals(200, start.statusCode(), start.body())
            assertTrue(start.body().contains("\"scheme\":\"http\""))
            // getWhenUp waits for the proxy. The body must be the target's answer passed through
            // unchanged.
            assertEquals("""{"id":1}""", getWhenUp("http://127.0.0.1:$proxyPort/pets").body())
            // This exchange description is reused for lookup, mock and unmock. It names method,
            // path, status and content type.
            val exchange = """{"method":"GET","path":"/pets","response":200,"responseContentType":"application/json"}"""
            // proxy/data must find the recorded GET /pets that matches the description.
            assertTrue(post("$api/proxy/data", exchange).body().contains("\"path\":\"/pets\""))
            assertTrue(get("$api/proxy/status").body().contains("\"running\":\"true\""))
            // The recorded traffic must also appear on the proxy's session channel.
            assertTrue(get("$api/sessions/proxy/messages").body().contains("/pets"))

            // The target is stopped right after mocking, so the 200 on the next request can only
            // come from the mock.
            assertEquals(200, post("$api/proxy/mock", exchange).statusCode())
            target.stop(0)
            assertEquals(200, get("http://127.0.0.1:$proxyPort/pets").statusCode())
            post("$api/proxy/unmock", exchange)
            // After unmock, requests are forwarded again, and with the target gone the proxy
            // answers 502.
            assertEquals(502, get("http://127.0.0.1:$proxyPort/pets").statusCode())

            val stop = post("$api/proxy/stop", "{}")
            // The stop answer must name the recordings file and report that it exists.
            assertTrue(stop.body().contains("proxy_recordings.yaml") && stop.body().contains("\"exists\":true"), stop.body())
            // A second stop finds no running proxy and gets 400.
            assertEquals(400, post("$api/proxy/stop", "{}").statusCode())
        } finally {
            studio.stop()
            // The target is stopped again in finally, in case an assertion failed before the
            // earlier stop.
            target.stop(0)
        }
    }

    @Test
    fun `studio proxy start and settings rules`() {
        val studioPort = freePort()
        // This studio is built with the port range 9000-9001 and no data folder.
        val studio = StudioServer("127.0.0.1", studioPort, dir, null, "9000-9001", RalraroConfig()).apply { start(false) }
        val api = "http://127.0.0.1:$studioPort"
        try {
            // A start without targetBaseURL is refused with 400.
            assertEquals(400, post("$api/proxy/start", """{"port":9000}""").statusCode())
            // An explicit null targetBaseURL is refused the same way.
            assertEquals(400, post("$api/proxy/start", """{"targetBaseURL":null,"port":9000}""").statusCode())
            // Port 80, sent as a string, lies outside the configured 9000-9001 and is answered
            // with 409 instead of 400.
            assertEquals(409, post("$api/proxy/start", """{"targetBaseURL":"http://127.0.0.1:1","port":"80"}""").statusCode())
            // Validation of a keystore file that does not exist fails with 400, and the body names
            // the cert.keyStore field.
            val validation = post("$api/proxy/settings/validate", """{"cert":{"keyStore":"missing.jks"}}""")
            assertEquals(400, validation.statusCode())
            assertTrue(validation.body().contains("cert.keyStore"))
        } finally {
            studio.stop()
        }
    }

    @Test
    fun `examples are updated only inside the spec's examples directory, and fixed`() {
        // The response schema requires an integer id, which the examples below either meet or
        // break.
        val spec = dir.resolve("api.yaml").apply {
            writeText(
                """
                openapi: 3.0.0
                info: {title: pets, version: '1'}
                paths:
                  /pets:
                    get:
                      responses:
                        '200':
                          description: ok
                          content:
                            application/json:
                              schema: {type: object, properties: {id: {type: integer}}, required: [id]}
                """.trimIndent()
            )
        }
        val studioPort = freePort()
        val studio = StudioServer("127.0.0.1", studioPort, dir, null, null, RalraroConfig()).apply { start(false) }
        // writeValueAsString turns the example into a JSON string literal, so exampleContent
        // carries the example as text, not as a nested object.
        fun update(id: String, body: String) = post(
            "http://127.0.0.1:$studioPort/examples/update",
            """{"specFile":"${spec.path}","exampleId":"$id","exampleContent":${com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(body)}}"""
        )
        try {
            val example = """{"http-request":{"method":"GET","path":"/pets"},"http-response":{"status":200,"body":{"id":7}}}"""
            // The example id is a path inside api_examples, the examples folder that belongs to
            // api.yaml.
            val written = update("api_examples/pets.json", example)
            assertTrue(written.body().contains("\"valid\":true"), written.body())
            // The file must hold exactly the text sent, with no reformatting.
            assertEquals(example, dir.resolve("api_examples/pets.json").readText())
            // An id outside the spec's examples folder is refused with 400.
            assertEquals(400, update("elsewhere.json", example).statusCode())
            // A bundled copy in which id is a string is written under bundled-specs. The same
            // example then validates against that copy and fails.
            dir.resolve("bundled-specs/api.yaml").apply { parentFile.mkdirs() }.writeText(spec.readText().replace("type: integer", "type: string"))
            assertTrue(update("api_examples/pets.json", example).body().contains("\"valid\":false"))
            // The bundled copy is deleted so that fix works against api.yaml itself.
            dir.resolve("bundled-specs").deleteRecursively()
            // Replacing 7 with the string "seven" breaks the integer id the spec requires.
            dir.resolve("api_examples/pets.json").writeText(example.replace("7", "\"seven\""))
            val fixed = post("http://127.0.0.1:$studioPort/examples/fix", """{"specFile":"${spec.path}"}""")
            // The status text is compared exactly as the server spells it.
            assertTrue(fixed.body().contains("\"status\":\"SUCCEDED\""), fixed.body())
        } finally {
            studio.stop()
        }
    }

    /**
     * The AsyncAPI 3 spec has a receive operation on place-order with a reply on order-accepted.
     * Its kafka server points at a free port where no broker is started.
     */
    private fun ordersSpec(brokerPort: Int) = dir.resolve("orders.yaml").apply {
        writeText(
            """
            asyncapi: 3.0.0
            info: {title: Orders, version: 1.0.0}
            servers: {local: {host: "localhost:$brokerPort", protocol: kafka}}
            channels:
              placeOrder: {address: place-order, messages: {Order: {payload: {type: object, required: [id], properties: {id: {type: integer}}}}}}
              orderAccepted: {address: order-accepted, messages: {Accepted: {payload: {type: object, properties: {id: {type: integer}}}}}}
            operations:
              acceptOrder: {action: receive, channel: {${'$'}ref: '#/channels/placeOrder'}, reply: {channel: {${'$'}ref: '#/channels/orderAccepted'}}}
            """.trimIndent()
        )
        // Three examples are written: order-1 is complete, no-channel lacks a receive channel, and
        // bad has a non-object receive.
        dir.resolve("orders_examples").mkdirs()
        dir.resolve("orders_examples/order-1.json").writeText("""{"id": "order-1", "receive": {"channel": "place-order", "payload": {"id": 1}}, "send": {"channel": "order-accepted", "payload": {"id": 1}}}""")
        dir.resolve("orders_examples/no-channel.json").writeText("""{"receive": {"payload": {"id": 2}}}""")
        dir.resolve("orders_examples/bad.json").writeText("""{"receive": "nope"}""")
    }

    @Test
    fun `the examples session of an AsyncAPI spec lists its examples with their sources`() {
        val spec = ordersSpec(freePort())
        val studioPort = freePort()
        val studio = StudioServer("127.0.0.1", studioPort, dir, null, null, RalraroConfig()).apply { start(false) }
        try {
            // The spec path is sent as a query parameter. The answer is a JSON array with one
            // entry per example file.
            val listed = json.readTree(get("http://127.0.0.1:$studioPort/examples/async?specFile=${spec.path}").body())
            val byName = listed.associate { it["name"].asText() to it }
            // Each name matches its file's base name; for order-1 it is also the id given inside.
            assertEquals(setOf("order-1", "no-channel", "bad"), byName.keys)
            // order-1 has both receive and send, and its sources are listed as test then mock.
            assertEquals("""["test","mock"]""", byName.getValue("order-1")["sources"].toString())
            // Only the complete example can be imported; the one without a channel and the
            // unparsable one cannot.
            assertEquals(listOf(true, false, false), listOf("order-1", "no-channel", "bad").map { byName.getValue(it)["importable"].asBoolean() })
            // The parse issue names the receive field that is not an object.
            assertEquals("\"receive\" must be an object", byName.getValue("bad")["parseIssues"][0].asText())
            // A spec file that does not exist is answered with 400.
            assertEquals(400, get("http://127.0.0.1:$studioPort/examples/async?specFile=${dir.resolve("missing.yaml").path}").statusCode())
        } finally {
            studio.stop()
        }
    }

    @Test
    fun `an AsyncAPI mock's messages reach the session channel through AsyncMockListener2`() {
        val spec = ordersSpec(freePort())
        // The system property is set before the studio starts, to a port nothing else uses.
        System.setProperty("API_SERVER_PORT", freePort().toString())
        val config = dir.resolve("ralraro.yaml").apply {
            // This config only sends governance reports to a reports folder inside the temp
            // folder.
            writeText("version: 3\nralraro: {governance: {report: {outputDirectory: \"${dir.resolve("reports").path}\"}}}\n")
        }.toRalraroConfig()
        val studioPort = freePort()
        val studio = StudioServer("127.0.0.1", studioPort, dir, null, null, config).apply { start(false) }
        val api = "http://127.0.0.1:$studioPort"
        try {
            // The start answer carries the mockId that the session channel is later read by.
            val mockId = json.readTree(post("$api/mock/async/start", """{"specFile":"${spec.path}"}""").body())["mockId"].asText()
            // Messages from the broker stop at the licence check, so they are handed to the mock just behind it.
            val running = AsyncMocks::class.java.getDeclaredField("running").apply { isAccessible = true }.get(studio.asyncMocks) as Map<*, *>
            val mock = (running[mockId] as Pair<*, *>).first!!
            // The mock holds its specs in a private list, which must contain exactly one
            // ExecutionContext2.
            val context = (AsyncMockImpl::class.java.getDeclaredField("specs").apply { isAccessible = true }.get(mock) as List<*>).single() as ExecutionContext2
            // single requires exactly one declared method named handleReceived, so an overload
            // would make this lookup throw.
            val handle = AsyncMockImpl::class.java.declaredMethods.single { it.name == "handleReceived" }.apply { isAccessible = true }
            // The payload {"id": 1} fits the Order schema; {"id": "one"} breaks its integer id.
            listOf("""{"id": 1}""", """{"id": "one"}""").forEach { payload ->
                val message = AsyncMessage("place-order", emptyMap(), AsyncMessage.payloadFromText(payload))
                // Each call passes the channel address, the context's exchanges, resolver and
                // specification, and the KAFKA protocol, as a message from a broker would arrive.
                handle.invoke(mock, message, context.exchanges(), context.resolver, context.specification, AsyncProtocol.KAFKA_PROTOCOL)
            }
            // Stopping the mock is what ends its session, which the END check below relies on.
            assertEquals(200, post("$api/mock/async/stop", """{"mockId":"$mockId"}""").statusCode())
            // Half a second gives the events time to reach the session before it is read.
            Thread.sleep(500)
            val messages = json.readTree(get("$api/sessions/$mockId/messages").body()).toList()
            val events = messages.filter { it["type"].asText() == "DATA" }.map { json.readTree(it["text"].asText()) }
            // The valid message yields a successful receive (id 0) and its reply sent on
            // order-accepted (id 1). The invalid one yields a failed receive with id -1. The
            // events are compared as a set because their order is not asserted.
            assertEquals(
                setOf("0 receive place-order Success", "1 send order-accepted Success", "-1 receive place-order Failed"),
                events.map { "${it["id"].asText()} ${it["action"].asText()} ${it["url"].asText()} ${it["result"].asText()}" }.toSet()
            )
            // The session must close with an END message after all data events.
            assertEquals("END", messages.last()["type"].asText())
        } finally {
            studio.stop()
        }
    }

    @Test
    fun `an Arazzo workflow mock's interactions and diagrams reach the session channel through WorkflowMockListener`() {
        val mockPort = freePort()
        // The workflow spec comes from a helper in the arazzo test package, and its mock listens
        // on mockPort.
        val spec = io.ralraro.arazzo.writeOrderWorkflow(dir, mockPort)
        val studioPort = freePort()
        val studio = StudioServer("127.0.0.1", studioPort, dir, null, null, RalraroConfig()).apply { start(false) }
        val api = "http://127.0.0.1:$studioPort"
        try {
            val mockId = json.readTree(post("$api/mock/arazzo/start", """{"specFile":"${spec.path}"}""").body())["mockId"].asText()
            // One POST to the workflow mock's /orders must be answered with 201 before the mock is
            // stopped.
            assertEquals(201, post("http://localhost:$mockPort/orders", """{"item":"book"}""").statusCode())
            assertEquals(200, post("$api/mock/arazzo/stop", """{"mockId":"$mockId"}""").statusCode())
            // Half a second gives the events time to reach the session before it is read.
            Thread.sleep(500)
            val events = json.readTree(get("$api/sessions/$mockId/messages").body()).filter { it["type"].asText() == "DATA" }.map { json.readTree(it["text"].asText()) }
            // At least one interaction event must report the createOrder flow, id 0, as Covered.
            assertTrue(events.any { it["flow"]?.asText() == "createOrder" && it["id"].asText() == "0" && it["coverageStatus"].asText() == "Covered" }, events.toString())
            // At least one diagram event must name Flow1 as its arazzoFile and carry no flow
            // field.
            assertTrue(events.any { it["arazzoFile"]?.asText() == "Flow1" && it["flow"] == null }, events.toString())
        } finally {
            studio.stop()
        }
    }

    @Test
    fun `fixture runs are split by phase and laid around the test's own exchanges`() {
        // Each record is an HTTP fixture named f plus its number, with a GET /setup request, a
        // null argument and a successful result. Only its phase and number differ.
        fun record(phase: ExecutionTiming, number: Int) = FixtureExecutionRecord(
            FixtureType.HTTP, phase, "f$number", number, FixtureRequest.HttpRequestPayload(HttpRequest("GET", "/setup")), null, Result.Success()
        )
        // The records are sent through the current stack inside use, while the recorder is open.
        // current() is asserted non-null, and drainEntries hands back the before and after lists.
        val (before, after) = FixtureRecorder().use { recorder ->
            listOf(record(ExecutionTiming.AFTER, 1), record(ExecutionTiming.BEFORE, 2)).forEach { FixtureExecutionStack.current()!!.notifyListeners(it) }
            recorder.drainEntries()
        }
        // The description is built from the phase, the fixture number, the lowercase type and the
        // word Request.
        assertEquals("Before Fixture #2 (http) Request", before.single().request!!.description)
        val own = IOData("own", description = "Test Request")
        // The test's own data has one request and an empty response list.
        val laidOut = attachFixtures(TestData(listOf(own), emptyList()), before, after)
        // The lay-out is before-fixtures, the test's own request, then after-fixtures.
        assertEquals(listOf("Before Fixture #2 (http) Request", "Test Request", "After Fixture #1 (http) Request"), laidOut.request.map { it!!.description })
        // Each of the three response slots comes back null.
        assertEquals(listOf(null, null, null), laidOut.response)
    }
}

/*
 * The lint server as the program runs it, on loopback ports chosen at run time: the licence gate of
 * `lint-server`, LintServer started just behind it, the lint route with a spec download and a config
 * repository served over Git's HTTP protocol, JWT checks against a loopback JWKS, and the download
 * rules those rest on.
 */
package io.ralraro.enterprise.exec.internal.insights

import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.TextNode
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.ralraro.enterprise.exec.linter.codes.LintServerErrorCode
import io.ralraro.license.core.LicenseType
import io.ralraro.license.core.LicenseV3
import io.ralraro.license.core.UserType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Runs the lint server for real on loopback and talks to it over HTTP. JDK HttpServer instances
 * play every upstream: spec downloads, a Git repository, an Insights endpoint, a JWKS and a
 * stalled host. The server helper builds the engine through createEngine and configureApplication,
 * runs its block against the engine's base URL and stops the engine in finally. The download rules
 * are tested on their own, through ApiOptions.validateDownloadUrls and SpecFetcher. The Git test
 * needs a git executable on the PATH.
 */
class LintServerTest {
    @TempDir
    lateinit var dir: Path

    /**
     * The licence expires one day after the test instance is created, so it stays valid for the
     * whole run.
     */
    private val license = LicenseV3(LicenseType.ENTERPRISE, UserType.SERVICE_ACCOUNT, Instant.now().plus(Duration.ofDays(1)))
    private val http = HttpClient.newHttpClient()
    private val json = ObjectMapper()
    private val policy = InsightsRetryPolicy(0, 1, 1.0)

    /**
     * Binds port 0 so the OS picks a free port, then returns that port after the socket is closed,
     * for servers that must be told their port before they start.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    private fun loopback(vararg routes: Pair<String, (HttpExchange) -> Unit>): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Every handler runs inside exchange.use, so the exchange is closed after it whether
            // or not the handler throws.
            routes.forEach { (path, handler) -> createContext(path) { exchange -> exchange.use(handler) } }
            start()
        }

    private fun HttpExchange.reply(status: Int, body: String) {
        val bytes = body.toByteArray()
        // HttpServer reads a length of -1 as "no body" and 0 as a chunked body, so an empty reply
        // must pass -1.
        sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        responseBody.write(bytes)
    }

    private fun send(url: String, body: String? = null, vararg headers: String): HttpResponse<String> {
        // headers takes alternating names and values, so callers pass pairs such as
        // "X-Request-Id", id.
        val request = HttpRequest.newBuilder(URI(url)).apply { if (headers.isNotEmpty()) headers(*headers) }
        // Giving a body turns the request into a JSON POST; without one, the builder's default GET
        // is sent.
        if (body != null) request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body))
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString())
    }

    // Runs a server built by the program's own createEngine and configureApplication until block returns.
    private fun <T> server(loader: RepositoryConfigLoader, jwt: JwtStartupSettings? = null, deadlineMs: Long = 60_000, block: (String) -> T): T {
        val port = freePort()
        val publisher = InsightsPublisher(LintBatchReporter(), license, policy)
        val engine = createEngine(port, null) {
            configureApplication(
                port = port, loader = loader, jwt = jwt, jwkProviders = jwt?.let { createProviders(it.issuerJwksUrls) }.orEmpty(),
                license = license, publisher = publisher, timeout = Duration.ofSeconds(5), deadlineMs = deadlineMs,
            )
        }
        // start(wait = false) returns at once so the block can run on this thread; stop allows no
        // grace period and a 1000 ms timeout.
        engine.start(wait = false)
        try {
            return block("http://127.0.0.1:$port")
        } finally {
            engine.stop(0, 1000)
        }
    }

    @Test
    fun `lint-server refuses to start without a licence`() {
        // Only a port is passed, and the command is expected to end with exit 1 at its licence
        // gate.
        assertEquals(1, CommandLine(LintServerCommand()).execute("--port", freePort().toString()))
    }

    @Test
    fun `LintServer answers health, readiness and its docs page, and refuses a request id that is not a UUID`() {
        val port = freePort()
        val settings = LintServerSettings(null, emptyList(), emptyList(), policy)
        // start runs on a daemon thread, so the test carries on past it and the thread does not
        // keep the JVM alive.
        Thread { LintServer(port, settings, license).start() }.apply { isDaemon = true }.start()
        val base = "http://127.0.0.1:$port"
        // Polls /health up to 100 times, 100 ms apart, about 10 s in all, until a request gets
        // through. firstNotNullOf throws if every attempt fails.
        val health = (1..100).firstNotNullOf { runCatching { send("$base/health") }.getOrElse { Thread.sleep(100); null } }

        assertEquals(200, health.statusCode())
        assertEquals("up", json.readTree(health.body())["status"].asText())
        val readiness = send("$base/readiness")
        assertEquals(200 to "ready", readiness.statusCode() to json.readTree(readiness.body())["status"].asText())
        val docs = send("$base/api-docs/")
        assertEquals(200, docs.statusCode())
        assertTrue(docs.body().contains("fetch(\"openapi.yaml\")"), docs.body())
        val refused = send("$base/skeptic/lint/reports", "{}", "X-Request-Id", "not-a-uuid")
        assertEquals(400, refused.statusCode())
        assertEquals("INVALID_REQUEST", json.readTree(refused.body())["code"].asText())
    }

    @Test
    fun `a lint request downloads the spec, lints it with the repository config and queues the report for Insights`() {
        val work = Files.createDirectories(dir.resolve("work"))
        Files.writeString(work.resolve("ralraro-linter.yaml"), "rules:\n  no-duplicated-tag-names: error\n")
        // Builds a one-commit repository on branch main that holds the linter config, then a bare
        // clone config.git under dir, which gitHttpBackend uses as its project root.
        git(work, "init", "-q", "-b", "main"); git(work, "add", "."); git(work, "commit", "-qm", "config")
        git(dir, "clone", "-q", "--bare", "work", "config.git")
        val delivered = CompletableFuture<String>()
        // The spec route serves two tags named pets, so the lint fails. The git route hands
        // requests to git http-backend. The insights route completes delivered with the posted
        // body.
        val upstream = loopback(
            "/spec/" to { it.reply(200, "openapi: 3.0.3\ninfo: {title: t, version: '1'}\ntags:\n  - name: pets\n  - name: pets\npaths: {}\n") },
            "/git/" to { gitHttpBackend(it, dir) },
            "/insights/" to { delivered.complete(it.requestBody.readAllBytes().decodeToString()); it.reply(200, "") },
        )
        val upstreamUrl = "http://127.0.0.1:${upstream.address.port}"
        // Points Insights delivery at the loopback route. The property is cleared in finally so it
        // does not outlive this test.
        System.setProperty("ralraro.insights.url", "$upstreamUrl/insights")
        try {
            val answer = server(RepositoryConfigLoader(RepositoryStore(), dir.resolve("cache"))) { base ->
                send(
                    "$base/skeptic/lint/reports",
                    """{"config":{"git":{"url":"$upstreamUrl/git/config.git"}},
                       "repository":{"id":"r1","url":"https://git.example/team/api","branch":"main",
                         "specifications":[{"id":"pets","path":"api.yaml","downloadUrl":"$upstreamUrl/spec/api.yaml"}]},
                       "ci":{"buildId":"42"}}""",
                    "X-Request-Id", "0b6b4b1c-8f5a-4c52-9a51-0f2b0a8a1d11",
                )
            }
            assertEquals(200, answer.statusCode(), answer.body())
            val body = json.readTree(answer.body())
            assertEquals("failure", body["overallResult"].asText())
            // The provenance names the branch and path the config was read from, the
            // ralraro-linter.yaml committed on main above.
            assertEquals("main" to "ralraro-linter.yaml", body.at("/configProvenance/branch").asText() to body.at("/configProvenance/configPath").asText())
            val report = body["reports"][0]
            assertEquals("pets" to "failure", report["specId"].asText() to report["result"].asText())
            assertTrue(report.at("/sarifReport/runs/0/results").any { it["ruleId"].asText() == "no-duplicated-tag-names" })
            // The answer does not wait for Insights, so the test waits up to 10 s for the post and
            // checks that it carries the request id sent above.
            assertTrue(delivered.get(10, TimeUnit.SECONDS).contains("0b6b4b1c-8f5a-4c52-9a51-0f2b0a8a1d11"))
        } finally {
            System.clearProperty("ralraro.insights.url")
            upstream.stop(0)
        }
    }

    /**
     * Gives git a fixed user name and email, so commit works without any global config, and
     * asserts that each command exits 0.
     */
    private fun git(cwd: Path, vararg args: String) =
        assertEquals(0, ProcessBuilder("git", "-c", "user.name=t", "-c", "user.email=t@t", *args).directory(cwd.toFile()).start().waitFor())

    // Git's smart HTTP protocol through git http-backend, run as a CGI program for each request.
    private fun gitHttpBackend(exchange: HttpExchange, root: Path) {
        // CGI expects the body on stdin and its length in CONTENT_LENGTH, so the whole request
        // body is read first.
        val input = exchange.requestBody.readAllBytes()
        val backend = ProcessBuilder("git", "http-backend").redirectError(ProcessBuilder.Redirect.DISCARD).apply {
            // PATH_INFO drops the /git context prefix, so /git/config.git/info/refs maps to
            // config.git under GIT_PROJECT_ROOT. GIT_HTTP_EXPORT_ALL lets http-backend serve a
            // repository that has no git-daemon-export-ok file.
            environment() += mapOf(
                "GIT_PROJECT_ROOT" to root.toString(), "GIT_HTTP_EXPORT_ALL" to "1", "REQUEST_METHOD" to exchange.requestMethod,
                "PATH_INFO" to exchange.requestURI.path.removePrefix("/git"), "QUERY_STRING" to (exchange.requestURI.rawQuery ?: ""),
                "CONTENT_TYPE" to (exchange.requestHeaders.getFirst("Content-Type") ?: ""), "CONTENT_LENGTH" to input.size.toString(),
                "HTTP_CONTENT_ENCODING" to (exchange.requestHeaders.getFirst("Content-Encoding") ?: ""),
            )
        }.start()
        // Closing stdin marks the end of the body before the output is read.
        backend.outputStream.use { it.write(input) }
        val output = backend.inputStream.readAllBytes()
        // CGI output is headers, a blank line, then the body. split is the first index where four
        // bytes decode to CRLF CRLF, and first throws if none is found.
        val split = output.indices.first { output.decodeToString(it, minOf(it + 4, output.size)) == "\r\n\r\n" }
        var status = 200
        // Each header line is split at ": ". A Status value gives the HTTP status from its first
        // three characters, so "404 Not Found" becomes 404; all other lines go to the response
        // headers, and without a Status line the status stays 200.
        output.decodeToString(0, split).lines().map { it.split(": ", limit = 2) }.forEach { (name, value) ->
            if (name == "Status") status = value.take(3).toInt() else exchange.responseHeaders.add(name, value)
        }
        val body = output.copyOfRange(split + 4, output.size)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }

    @Test
    fun `with JWT configured the lint route needs a verified token whose claims match`() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val publicKey = keys.public as RSAPublicKey
        // A JWK holds n and e as unsigned big-endian bytes in unpadded base64url, and
        // BigInteger.toByteArray adds a leading zero byte when the top bit is set, so leading
        // zeros are dropped. An exponent of 65537 gives 01 00 01, encoded AQAB.
        val b64 = { bytes: ByteArray -> Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.dropWhile { it == 0.toByte() }.toByteArray()) }
        val jwks = loopback("/jwks" to {
            it.reply(200, """{"keys":[{"kty":"RSA","kid":"k1","alg":"RS256","use":"sig","n":"${b64(publicKey.modulus.toByteArray())}","e":"${b64(publicKey.publicExponent.toByteArray())}"}]}""")
        })
        val issuer = "https://issuer.test"
        val jwt = JwtStartupSettings(mapOf(issuer to URI("http://127.0.0.1:${jwks.address.port}/jwks")), "lint", mapOf("scope" to TextNode("lint")))
        // Signs an RS256 token whose issuer, audience and kid k1 match the settings and the JWKS
        // entry, valid for five minutes.
        val token = { scope: String ->
            JWT.create().withIssuer(issuer).withAudience("lint").withKeyId("k1").withClaim("scope", scope)
                .withExpiresAt(Instant.now().plusSeconds(300)).sign(Algorithm.RSA256(publicKey, keys.private as RSAPrivateKey))
        }
        try {
            server(RepositoryConfigLoader(RepositoryStore(), dir), jwt) { base ->
                val url = "$base/skeptic/lint/reports"
                // With no Authorization header, the route answers 401 with a Bearer challenge.
                val anonymous = send(url, "{}")
                assertEquals(401, anonymous.statusCode())
                assertEquals("AUTHENTICATION_REQUIRED", json.readTree(anonymous.body())["code"].asText())
                assertTrue(anonymous.headers().firstValue("WWW-Authenticate").get().startsWith("Bearer"))
                // A verified token whose scope is only "read" is refused with 403. "read lint"
                // gets through, so the scope claim is matched as a space-separated list that must
                // contain lint.
                assertEquals(403, send(url, "{}", "Authorization", "Bearer ${token("read")}").statusCode())
                // A verified token with the claim gets past authentication to the body checks.
                assertEquals(400, send(url, "{}", "Authorization", "Bearer ${token("read lint")}").statusCode())
            }
        } finally {
            jwks.stop(0)
        }
    }

    @Test
    fun `a lint request that outlives its deadline is answered 503 in time`() {
        // Every route sleeps 3 s before answering, far longer than the 500 ms deadline given to
        // the server below.
        val stalled = loopback("/" to { Thread.sleep(3000); it.reply(500, "") })
        val url = "http://127.0.0.1:${stalled.address.port}"
        try {
            val answer = server(RepositoryConfigLoader(RepositoryStore(), dir), deadlineMs = 500) { base ->
                send(
                    "$base/skeptic/lint/reports",
                    """{"config":{"git":{"url":"$url/config.git"}},"repository":{"id":"r","url":"$url/api","branch":"main",
                       "specifications":[{"id":"s","path":"a.yaml","downloadUrl":"$url/a.yaml"}]}}""",
                )
            }
            // The deadline runs out while the config and spec hosts are still stalled.
            assertEquals(503, answer.statusCode())
            assertEquals("SERVICE_UNAVAILABLE", json.readTree(answer.body())["code"].asText())
        } finally {
            stalled.stop(0)
        }
    }

    @Test
    fun `download URLs must be HTTP and, with an allow-list, name an allowed host exactly`() {
        // fetchSpec fails the test if called, so only validateDownloadUrls runs and nothing is
        // downloaded.
        val options = ApiOptions(fetchSpec = { error("no download expected") })
        // Returns the LintServerException code thrown for a URL, or null when the URL passes, with
        // specs.test as the only allowed host.
        val code = { url: String ->
            runCatching { options.validateDownloadUrls(listOf(SpecificationRequest("s", "a.yaml", url)), listOf("specs.test")) }
                .exceptionOrNull()?.let { (it as LintServerException).code }
        }
        assertEquals(null, code("https://specs.test/a.yaml"))
        // A subdomain of an allowed host is refused, so hosts are matched whole, not by suffix.
        assertEquals(LintServerErrorCode.SPEC_URL_NOT_ALLOWED, code("https://api.specs.test/a.yaml"))
        // A non-HTTP scheme gives INVALID_REQUEST, even for an allowed host.
        assertEquals(LintServerErrorCode.INVALID_REQUEST, code("ftp://specs.test/a.yaml"))
    }

    @Test
    fun `the spec size limit counts code points, and redirects are refused when downloads are restricted`() {
        val upstream = loopback(
            "/small" to { it.reply(200, "é".repeat(10)) },
            "/large" to { it.reply(200, "e".repeat(11)) },
            "/moved" to { it.responseHeaders.add("Location", "/small"); it.reply(302, "") },
        )
        val base = "http://127.0.0.1:${upstream.address.port}"
        try {
            val fetcher = SpecFetcher(allowRedirects = false, maxCodePoints = 10)
            // é is two bytes in UTF-8, so ten of them make 20 bytes but only 10 code points, and
            // the fetch passes.
            assertEquals("é".repeat(10), fetcher.fetch(URI("$base/small")))
            // Eleven ASCII e are only 11 bytes but 11 code points, one over the limit.
            assertEquals(LintServerErrorCode.SPEC_TOO_LARGE, assertThrows(LintServerException3::class.java) { fetcher.fetch(URI("$base/large")) }.errorCode)
            val redirect = assertThrows(LintServerException3::class.java) { fetcher.fetch(URI("$base/moved")) }
            // The 302 is not followed; the error carries SPEC_URL_NOT_ALLOWED along with the 302
            // status.
            assertEquals(LintServerErrorCode.SPEC_URL_NOT_ALLOWED to 302, redirect.errorCode to redirect.statusCode)
        } finally {
            upstream.stop(0)
        }
    }
}

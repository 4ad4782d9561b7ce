/* Stand-in for the outside command application.ProxyCommand: written from this project's callers, called members only.
 * The recording `proxy`: a server on --host and --port that forwards each request to --target with the JDK HTTP client,
 * returns the target's answer, and writes each exchange as an example file (http-request, http-response) in the
 * output folder. It serves until the process stops. */
package application

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receive
import io.ktor.server.request.uri
import io.ktor.server.response.respondBytes
import io.ktor.util.flattenEntries
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.NoBodyValue
import io.ralraro.core.QueryParameters
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.parsedJsonValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import kotlinx.coroutines.future.await
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicInteger
import java.net.http.HttpRequest as JdkRequest

@Command(
    name = "proxy",
    mixinStandardHelpOptions = true,
    description = ["Proxy requests to a target and record each exchange as an example"],
    footer = ["Example:", "  ralraro proxy --target http://localhost:8080 --port 9000 recordings"],
)
open class ProxyCommand : Callable<Int> {
    @Option(names = ["--target"], description = ["Base URL that requests are forwarded to"])
    var target: String? = null

    @Option(names = ["--host"], description = ["Host to listen on (default: localhost)"])
    var host: String? = null

    @Option(names = ["--port"], description = ["Port to listen on (default: 9000)"])
    var port: Int = 9000

    @Option(names = ["--debug"], description = ["Log each exchange in full"])
    var debugLog: Boolean? = null

    @Parameters(arity = "0..1", paramLabel = "<output folder>", description = ["Folder the examples are written to (default: recordings)"])
    var outputFolder: File = File("recordings")

    private val client by lazy { HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build() }
    private val count = AtomicInteger()

    override fun call(): Int {
        val targetUrl = requireNotNull(target) { "--target is required for recording" }.trimEnd('/')
        outputFolder.mkdirs()
        logger.log("Proxying http://${host ?: "localhost"}:$port to $targetUrl; examples go to ${outputFolder.canonicalPath}")
        embeddedServer(Netty, port = port, host = host ?: "localhost") {
            intercept(ApplicationCallPipeline.Call) { forward(call, targetUrl) }
        }.start(wait = true)
        return 0
    }

    private suspend fun forward(call: ApplicationCall, targetUrl: String) {
        val body = call.receive<ByteArray>()
        val forwarded = JdkRequest.newBuilder(URI(targetUrl + call.request.uri))
            .method(call.request.httpMethod.value, if (body.isEmpty()) BodyPublishers.noBody() else BodyPublishers.ofByteArray(body))
        val requestHeaders = call.request.headers.flattenEntries().filter { it.first.lowercase() !in notForwarded }
        requestHeaders.forEach { (name, value) -> forwarded.header(name, value) }
        val answer = client.sendAsync(forwarded.build(), BodyHandlers.ofByteArray()).await()
        val responseHeaders = answer.headers().map().flatMap { (name, values) -> values.map { name to it } }
            .filter { it.first.lowercase() !in notForwarded && !it.first.equals("content-type", true) }
        responseHeaders.forEach { (name, value) -> call.response.headers.append(name, value, safeOnly = false) }
        val contentType = answer.headers().firstValue("content-type").orElse(null)
        val request = HttpRequest(
            call.request.httpMethod.value, call.request.path(), requestHeaders.toMap(),
            bodyValue(body, call.request.headers["content-type"]), QueryParameters(call.request.queryParameters.flattenEntries()),
        )
        val response = HttpResponse(answer.statusCode(), responseHeaders.toMap() + listOfNotNull(contentType?.let { "Content-Type" to it }), bodyValue(answer.body(), contentType))
        record(request, response)
        call.respondBytes(answer.body(), contentType?.let(ContentType::parse), HttpStatusCode.fromValue(answer.statusCode()))
    }

    private fun record(request: HttpRequest, response: HttpResponse) {
        val name = "${request.method}_${request.path!!.replace(Regex("[^A-Za-z0-9]+"), "_").trim('_').ifEmpty { "root" }}"
        val file = File(outputFolder, "%03d_%s.json".format(count.incrementAndGet(), name))
        file.writeText(JSONObjectValue(mapOf("http-request" to request.toJSON(), "http-response" to response.toJSON())).toStringLiteral())
        logger.log("${request.method} ${request.path} -> ${response.status}, recorded in ${file.name}")
        if (debugLog == true) logger.log(request.toLogString() + System.lineSeparator() + System.lineSeparator() + response.toLogString())
    }

    private fun bodyValue(bytes: ByteArray, contentType: String?): Value {
        if (bytes.isEmpty()) return NoBodyValue
        val text = String(bytes)
        return if (contentType?.contains("json") == true) runCatching { parsedJsonValue(text) }.getOrElse { StringValue(text) } else StringValue(text)
    }

    private companion object {
        // Set by each connection itself, or (accept-encoding) kept off so that recorded bodies are plain text.
        val notForwarded = setOf("host", "connection", "content-length", "transfer-encoding", "keep-alive", "upgrade", "expect", "accept-encoding")
    }
}

/* Stand-in for the outside library io.ralraro.proxy (the recording proxy): written from this project's callers, called
 * members only. Proxy listens on host:port (HTTPS when its prepared TLS holds a server key store), forwards each request
 * to targetBaseURL with the JDK HTTP client (presenting the client certificate, if any, within the timeout), and answers
 * with the target's response. A registered hook may answer a request itself instead. Every exchange goes to the
 * observer and the hooks; those whose path the filter (a regular expression; blank: all) finds are kept and written to
 * proxy_recordings.yaml through the FileWriter. */
package io.ralraro.proxy

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.engine.applicationEngineEnvironment
import io.ktor.server.engine.connector
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationCall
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
import io.ralraro.core.config.HttpsConfiguration
import io.ralraro.core.config.v3.ProxyClientCertificate
import io.ralraro.core.pattern.parsedJsonValue
import io.ralraro.core.utilities.yamlMapper
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.netty.handler.codec.http2.Http2StreamChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.future.await
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers
import java.security.KeyStore
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import java.net.http.HttpRequest as JdkRequest

interface FileWriter {
    fun write(fileName: String, content: String)
}

class RealFileWriter(private val path: String) : FileWriter {
    override fun write(fileName: String, content: String) {
        File(path).mkdirs()
        File(path, fileName).writeText(content)
    }
}

data class ProxyTlsConfig(val serverCertificate: HttpsConfiguration?, val clientCertificate: ProxyClientCertificate?) {
    val cert: HttpsConfiguration? get() = serverCertificate
}

/** TLS ready for use: the listener's key store (null: plain HTTP) and the context that presents the client certificate. */
class PreparedProxyTls(val server: HttpsConfiguration?, val keyStore: KeyStore?, val clientContext: SSLContext?) {
    val listenerScheme: String? get() = if (keyStore != null) "https" else "http"
}

sealed class ProxyTlsSource {
    abstract fun prepare(): PreparedProxyTls

    data class Explicit(val tlsConfig: ProxyTlsConfig) : ProxyTlsSource() {
        override fun prepare(): PreparedProxyTls {
            val server = tlsConfig.serverCertificate
            val client = tlsConfig.clientCertificate?.let { certificate ->
                val store = load(certificate.keyStore.keyStoreFile, certificate.keyStorePassword ?: HttpsConfiguration.DEFAULT_PASSWORD)
                val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                keys.init(store, (certificate.keyStore.password ?: certificate.keyStorePassword ?: HttpsConfiguration.DEFAULT_PASSWORD).toCharArray())
                SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
            }
            return PreparedProxyTls(server, server?.let { load(it.keyStore.keyStoreFile, it.storePassword) }, client)
        }
    }

    protected fun load(file: File, password: String): KeyStore = KeyStore.getInstance(file, password.toCharArray())
}

fun interface RequestObserver {
    fun onExchange(request: HttpRequest, response: HttpResponse)
}

/** A hook sees each request first (a non-null answer is sent instead of forwarding) and then each exchange. */
interface ProxyHook {
    fun onRequest(request: HttpRequest): HttpResponse? = null
    fun onResponse(request: HttpRequest, response: HttpResponse) {}
}

class Proxy(
    host: String,
    port: Int,
    targetBaseURL: String,
    private val outputDir: FileWriter,
    tls: PreparedProxyTls,
    private val timeoutInMilliseconds: Long,
    filter: String,
    private val observer: RequestObserver,
    wait: Boolean = false,
) {
    val listenerScheme: String? = tls.listenerScheme
    private val target = targetBaseURL.trimEnd('/')
    private val filter = filter.takeIf { it.isNotBlank() }?.let(::Regex)
    private val hooks = CopyOnWriteArrayList<ProxyHook>()
    private val recordings = mutableListOf<Map<String, Any?>>()
    private val client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
        .apply { tls.clientContext?.let { sslContext(it) } }.build()

    private val server = embeddedServer(Netty, applicationEngineEnvironment {
        val keyStore = tls.keyStore
        val certificate = tls.server
        if (keyStore != null && certificate != null) {
            sslConnector(keyStore, certificate.keyAlias, { certificate.storePassword.toCharArray() },
                { (certificate.keyStore.password ?: certificate.storePassword).toCharArray() }) {
                this.host = host
                this.port = port
                if (certificate.mtlsEnabled == true) trustStore = keyStore
            }
        } else connector {
            this.host = host
            this.port = port
        }
        module { intercept(ApplicationCallPipeline.Call) { handle(call) } }
    }).start(wait = wait)

    fun register(hook: ProxyHook) {
        hooks.add(hook)
    }

    fun close() = server.stop(100, 1000)

    private suspend fun handle(call: ApplicationCall) {
        endBodyOfHalfClosedStream(call)
        val body = call.receive<ByteArray>()
        val headers = call.request.headers.flattenEntries().filter { it.first.lowercase() !in notForwarded }
        val request = HttpRequest(call.request.httpMethod.value, call.request.path(), headers.toMap(),
            bodyValue(body, call.request.headers["content-type"]), QueryParameters(call.request.queryParameters.flattenEntries()))
        val mocked = hooks.firstNotNullOfOrNull { it.onRequest(request) }
        val (response, bytes) = if (mocked != null) mocked to mocked.body.toStringLiteral().toByteArray() else runCatching { forward(call, body, headers) }.getOrElse {
            call.respondBytes(("Could not reach $target: ${it.message}").toByteArray(), ContentType.Text.Plain, HttpStatusCode.BadGateway)
            return
        }
        observer.onExchange(request, response)
        hooks.forEach { it.onResponse(request, response) }
        if (filter == null || filter.containsMatchIn(request.path.orEmpty())) record(request, response)
        response.headers.filterKeys { !it.equals("content-type", true) && it.lowercase() !in notForwarded }
            .forEach { (name, value) -> call.response.headers.append(name, value, safeOnly = false) }
        val contentType = response.getHeader("Content-Type")?.let(ContentType::parse)
        call.respondBytes(bytes, contentType, HttpStatusCode.fromValue(response.status))
    }

    /** Ktor 2's Netty engine never ends the body of an HTTP/2 request whose headers end the stream. A stream channel
     * reads each frame as it comes, so on its event loop a stream that the peer has half-closed has handed all its DATA
     * frames to the request, and its body can be ended there. The engine's HTTP/2 request class is internal to it, so
     * the channel of its frames is reached by name. */
    private fun endBodyOfHalfClosedStream(call: ApplicationCall) {
        val channel = (call as? NettyApplicationCall)?.context?.channel() as? Http2StreamChannel ?: return
        val frames = call.request.javaClass.getMethod("getContentActor").invoke(call.request) as SendChannel<*>
        val end = Runnable { if (!channel.stream().state().remoteSideOpen()) frames.close() }
        if (channel.eventLoop().inEventLoop()) end.run() else channel.eventLoop().submit(end).sync()
    }

    private suspend fun forward(call: ApplicationCall, body: ByteArray, headers: List<Pair<String, String>>): Pair<HttpResponse, ByteArray> {
        val forwarded = JdkRequest.newBuilder(URI(target + call.request.uri)).timeout(Duration.ofMillis(timeoutInMilliseconds))
            .method(call.request.httpMethod.value, if (body.isEmpty()) BodyPublishers.noBody() else BodyPublishers.ofByteArray(body))
        headers.forEach { (name, value) -> forwarded.header(name, value) }
        val answer = client.sendAsync(forwarded.build(), BodyHandlers.ofByteArray()).await()
        val answerHeaders = answer.headers().map().mapNotNull { (name, values) -> values.firstOrNull()?.let { name to it } }
            .filter { it.first.lowercase() !in notForwarded }.toMap()
        return HttpResponse(answer.statusCode(), answerHeaders, bodyValue(answer.body(), answer.headers().firstValue("content-type").orElse(null))) to answer.body()
    }

    private fun record(request: HttpRequest, response: HttpResponse) = synchronized(recordings) {
        recordings.add(mapOf("http-request" to request.toJSON().toNativeValue(), "http-response" to response.toJSON().toNativeValue()))
        outputDir.write("proxy_recordings.yaml", yamlMapper.writeValueAsString(recordings))
    }

    private fun bodyValue(bytes: ByteArray, contentType: String?): Value {
        if (bytes.isEmpty()) return NoBodyValue
        val text = String(bytes)
        return if (contentType?.contains("json") == true) runCatching { parsedJsonValue(text) }.getOrElse { StringValue(text) } else StringValue(text)
    }

    private companion object {
        val notForwarded = setOf("host", "connection", "content-length", "transfer-encoding", "keep-alive", "upgrade", "expect", "accept-encoding", ":status")
    }
}

/* Stand-in for the outside library io.ralraro.test (HTTP clients and the record of a mocked exchange): written from
 * this project's callers, called members only. HttpClient sends an HttpRequest to a base URL with the JDK client
 * (timeout in milliseconds; with key data it presents that client certificate) and reads the answer back into an
 * HttpResponse, parsing JSON bodies. */
package io.ralraro.test

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.KeyData
import io.ralraro.core.NoBodyValue
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.parsedJsonValue
import io.ralraro.core.value.BinaryValue
import io.ralraro.core.value.StringValue
import io.ralraro.reporter.model.TestResult
import java.io.Closeable
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers
import java.time.Duration
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import java.net.http.HttpClient as JdkHttpClient
import java.net.http.HttpRequest as JdkHttpRequest

open class HttpClient(val baseURL: String, val timeout: Long = 6000, keyData: KeyData? = null) : TestExecutor, Closeable {
    constructor(baseURL: String, timeout: Int) : this(baseURL, timeout.toLong(), null)

    private val client: JdkHttpClient = JdkHttpClient.newBuilder().connectTimeout(Duration.ofMillis(timeout)).apply {
        if (keyData != null) sslContext(SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
                init(keyData.keyStore, keyData.keyPassword.toCharArray())
            }.keyManagers, null, null)
        })
    }.build()

    override fun execute(request: HttpRequest): HttpResponse {
        val query = request.queryParams.paramPairs.joinToString("&") { "${encode(it.first)}=${encode(it.second)}" }
        val uri = URI.create(baseURL.trimEnd('/') + (request.path ?: "/") + if (query.isEmpty()) "" else "?$query")
        val headers = request.headers.filterKeys { it.lowercase() !in setOf("content-length", "host", "connection") }.toMutableMap()
        val body: ByteArray? = when {
            request.formFields.isNotEmpty() -> {
                headers.putIfAbsent("Content-Type", "application/x-www-form-urlencoded")
                request.formFields.entries.joinToString("&") { "${encode(it.key)}=${encode(it.value)}" }.toByteArray()
            }
            request.multiPartFormData.isNotEmpty() -> {
                val boundary = UUID.randomUUID().toString()
                headers.keys.filter { it.equals("Content-Type", true) }.forEach(headers::remove)
                headers["Content-Type"] = "multipart/form-data; boundary=$boundary"
                request.multiPartFormData.joinToString("") { part ->
                    "--$boundary\r\nContent-Disposition: form-data; name=\"${part.name}\"${part.filename?.let { "; filename=\"$it\"" }.orEmpty()}\r\n" +
                        part.specifiedContentType?.let { "Content-Type: $it\r\n" }.orEmpty() + "\r\n${part.content.toStringLiteral()}\r\n"
                }.plus("--$boundary--\r\n").toByteArray()
            }
            request.body == NoBodyValue -> null
            request.body is BinaryValue -> (request.body as BinaryValue).byteArray
            else -> request.body.toStringLiteral().toByteArray()
        }
        val builder = JdkHttpRequest.newBuilder(uri).timeout(Duration.ofMillis(timeout))
            .method(request.method ?: "GET", body?.let { BodyPublishers.ofByteArray(it) } ?: BodyPublishers.noBody())
        headers.forEach { (name, value) -> builder.header(name, value) }
        val response = client.send(builder.build(), BodyHandlers.ofString())
        val responseHeaders = response.headers().map().filterKeys { it != ":status" }.mapValues { it.value.joinToString(",") }
        val text = response.body().orEmpty()
        val isJson = responseHeaders.entries.firstOrNull { it.key.equals("Content-Type", true) }?.value?.contains("json") == true
        val value = when {
            text.isEmpty() -> NoBodyValue
            isJson -> runCatching { parsedJsonValue(text) }.getOrElse { StringValue(text) }
            else -> StringValue(text)
        }
        return HttpResponse(response.statusCode(), responseHeaders, value)
    }

    private fun encode(text: String) = URLEncoder.encode(text, Charsets.UTF_8)

    override fun close() {}
}

/** The client a ContractStub hands out, pointed at the stub. */
class LegacyHttpClient(baseURL: String) : HttpClient(baseURL)

/** One exchange a mock served, for the CTRF report and the mock's own endpoints. */
data class TestResultRecord(
    val path: String,
    val method: String,
    val responseStatus: Int,
    val result: TestResult,
    val request: HttpRequest? = null,
    val response: HttpResponse? = null,
    val scenario: Scenario? = null,
    val exampleName: String? = null,
    val specification: String? = null,
)

/* Stand-in for the outside library io.ralraro.stub (HTTP glue of the mocks, on Ktor 2): written from this project's
 * callers, called members only. Turns a Ktor call into an HttpRequest, writes an HttpResponse back, and waits for a
 * mock to come up. */
package io.ralraro.stub

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.http.content.streamProvider
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.contentType
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receiveMultipart
import io.ktor.server.request.receiveParameters
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.KeyData
import io.ralraro.core.MultiPartContentValue
import io.ralraro.core.NoBodyValue
import io.ralraro.core.QueryParameters
import io.ralraro.core.pattern.parsedJsonValue
import io.ralraro.core.value.BinaryValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import kotlinx.coroutines.delay
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.time.Duration

private val restrictedHeaders = setOf(HttpHeaders.ContentType, HttpHeaders.ContentLength, HttpHeaders.TransferEncoding).map { it.lowercase() }

/** The request of the call; a JSON body is parsed, form and multipart bodies become fields and parts, other bodies stay text. */
suspend fun ktorHttpRequestToHttpRequest(call: ApplicationCall): HttpRequest = try {
    val type = call.request.contentType()
    val headers = call.request.headers.entries().associate { it.key to it.value.joinToString(",") }
    val query = QueryParameters(call.request.queryParameters.entries().flatMap { (name, values) -> values.map { name to it } })
    val base = HttpRequest(call.request.httpMethod.value, call.request.path(), headers, queryParams = query)
    when {
        type.match(ContentType.Application.FormUrlEncoded) ->
            base.copy(formFields = call.receiveParameters().entries().associate { it.key to it.value.joinToString(",") })
        type.match(ContentType.MultiPart.Any) -> {
            val parts = mutableListOf<MultiPartContentValue>()
            call.receiveMultipart().forEachPart { part ->
                when (part) {
                    is PartData.FormItem -> parts += MultiPartContentValue(part.name ?: "", StringValue(part.value), part.contentType?.toString())
                    is PartData.FileItem -> parts += MultiPartContentValue(part.name ?: "", BinaryValue(part.streamProvider().readBytes()),
                        part.contentType?.toString(), filename = part.originalFileName)
                    else -> {}
                }
                part.dispose()
            }
            base.copy(multiPartFormData = parts)
        }
        else -> base.copy(body = bodyOf(call.receiveText(), type))
    }
} catch (e: Exception) {
    throw CouldNotParseRequest(e)
}

private fun bodyOf(text: String, type: ContentType): Value = when {
    text.isEmpty() -> NoBodyValue
    type.contentSubtype.contains("json") || type == ContentType.Any && text.trim().let { it.startsWith("{") || it.startsWith("[") } ->
        runCatching { parsedJsonValue(text) }.getOrElse { StringValue(text) }
    else -> StringValue(text)
}

/** Writes the response to the call after the delay, if one is given. */
suspend fun respondToKtorHttpResponse(call: ApplicationCall, response: HttpResponse, delayInMilliSeconds: Long? = null) {
    delayInMilliSeconds?.takeIf { it > 0 }?.let { delay(it) }
    response.headers.filterKeys { it.lowercase() !in restrictedHeaders }.forEach { (name, value) -> call.response.header(name, value) }
    val declared = response.getHeader(HttpHeaders.ContentType)?.let { runCatching { ContentType.parse(it) }.getOrNull() }
    val status = HttpStatusCode.fromValue(response.status)
    when (val body = response.body) {
        is BinaryValue -> call.respondBytes(body.byteArray, declared ?: ContentType.Application.OctetStream, status)
        is JSONObjectValue, is JSONArrayValue -> call.respondText(body.toStringLiteral(), declared ?: ContentType.Application.Json, status)
        else -> call.respondText(body.toStringLiteral(), declared ?: ContentType.Text.Plain, status)
    }
}

/** The base URL of a mock on this host and port; https when it has key material. */
fun endPointFromHostAndPort(host: String, port: Int?, keyData: KeyData?): String {
    val scheme = if (keyData != null) "https" else "http"
    val printableHost = if (host == "0.0.0.0" || host == "::") "localhost" else if (':' in host) "[$host]" else host
    return "$scheme://$printableHost${port?.let { ":$it" }.orEmpty()}"
}

/** Calls block until it gives a value; throws when the timeout passes first. What block throws goes through. */
suspend fun <T> waitForNotNull(timeout: Duration, name: String, block: () -> T?): T {
    val deadline = System.nanoTime() + timeout.inWholeNanoseconds
    while (true) {
        block()?.let { return it }
        if (System.nanoTime() > deadline) throw java.util.concurrent.TimeoutException("$name did not start within $timeout")
        delay(100)
    }
}

/** True once a TCP connection to host and port succeeds, false when the timeout passes first. */
suspend fun waitUntilConnectable(host: String, port: Int, timeout: Duration): Boolean {
    val deadline = System.nanoTime() + timeout.inWholeNanoseconds
    while (System.nanoTime() <= deadline) {
        val connected = runCatching { Socket().use { it.connect(InetSocketAddress(host, port), 500) } }.isSuccess
        if (connected) return true
        delay(100)
    }
    return false
}

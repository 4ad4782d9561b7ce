/*
 * Sends the HTTP requests of one step and keeps each exchange, under its label, as an interaction
 * of the step. A request to an absolute URL (a token endpoint, say) goes through a client made for
 * that URL's origin; any other request goes to the step's API client. A failed send comes back as
 * an Error outcome instead of an exception.
 */
package io.ralraro.arazzo.internal.http

import io.ralraro.arazzo.external.InteractionResult
import io.ralraro.arazzo.external.RequestType
import io.ralraro.arazzo.external.ResponseType
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Result
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.test.HttpClient
import java.io.Closeable
import java.net.URI
import java.util.Collections

sealed interface RequestOutcome {
    data class Response(val response: HttpResponse) : RequestOutcome
    data class Error(val exception: Throwable) : RequestOutcome
}

interface RequestContext {
    fun send(request: HttpRequest, label: String): RequestOutcome
}

class RequestExecutor(private val client: HttpClient, private val factory: (String) -> HttpClient) : RequestContext, Closeable {
    private val interactions = Collections.synchronizedList(mutableListOf<InteractionResult>())
    private val clients = mutableMapOf<String, HttpClient>()

    override fun send(request: HttpRequest, label: String): RequestOutcome {
        val requestTime = System.currentTimeMillis()
        return try {
            val response = clientFor(request).let { (target, path) -> target.execute(request.copy(path = path)) }
            interactions.add(InteractionResult(label, RequestType.Http(request), requestTime, ResponseType.Http(response), System.currentTimeMillis(), Result.Success()))
            RequestOutcome.Response(response)
        } catch (e: Exception) {
            interactions.add(InteractionResult(label, RequestType.Http(request), requestTime, null, System.currentTimeMillis(), Result.Failure(exceptionCauseMessage(e))))
            RequestOutcome.Error(e)
        }
    }

    // The interactions recorded so far, in the order they were sent.
    fun actionResults(): List<InteractionResult> = synchronized(interactions) { interactions.toList() }

    private fun clientFor(request: HttpRequest): Pair<HttpClient, String?> {
        val path = request.path.orEmpty()
        val uri = runCatching { URI(path) }.getOrNull()
        if (uri?.scheme == null || uri.host == null) return client to request.path
        val origin = "${uri.scheme}://${uri.authority}"
        val target = synchronized(clients) { clients.getOrPut(origin) { factory(origin) } }
        return target to (uri.rawPath.ifEmpty { "/" } + (uri.rawQuery?.let { "?$it" } ?: ""))
    }

    override fun close() {
        synchronized(clients) { clients.values.forEach { it.close() }; clients.clear() }
        client.close()
    }
}

/*
 * The studio's hook on a running proxy. It remembers each exchange the proxy handles and answers a
 * request from the session's mocks when one is set for its method and path. applyRequest mocks
 * the exchanges named by a data request with the latest matching recorded response; applyResponse
 * lets their responses come from the target again. After close it no longer answers requests.
 */
package io.ralraro.studio.internal.core.studio.messaging.hooks.proxy

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.RalraroConfig
import io.ralraro.proxy.Proxy
import io.ralraro.proxy.ProxyHook
import io.ralraro.studio.internal.core.studio.dto.ProxyDataRequest
import io.ralraro.studio.internal.core.studio.messaging.hooks.HookRegistry
import io.ralraro.studio.internal.core.studio.proxy.ProxyConfig
import java.util.concurrent.ConcurrentLinkedDeque

class ProxyEventHook(
    server: Proxy,
    private val config: ProxyConfig,
    private val registry: HookRegistry,
    baseUrl: String?,
    workingDirectory: String,
    ralraroConfig: RalraroConfig
) : ProxyHook, AutoCloseable {
    private val exchanges = ConcurrentLinkedDeque<Pair<HttpRequest, HttpResponse>>()
    @Volatile private var closed = false

    override fun onRequest(request: HttpRequest): HttpResponse? = if (closed) null else registry.mockFor(request.method, request.path)

    override fun onResponse(request: HttpRequest, response: HttpResponse) {
        exchanges.addFirst(request to response)
    }

    fun applyRequest(request: ProxyDataRequest) {
        val (_, response) = exchanges.firstOrNull { (req, res) ->
            req.method.equals(request.method, ignoreCase = true) && req.path == request.path && res.status == request.response &&
                req.getHeader("Content-Type") == request.requestContentType && res.getHeader("Content-Type") == request.responseContentType
        } ?: throw IllegalArgumentException("No exchange ${request.method} ${request.path} -> ${request.response} has passed through the proxy to ${config.targetBaseURL}")
        registry.mock(request.method, request.path, response)
    }

    fun applyResponse(request: ProxyDataRequest) = registry.unmock(request.method, request.path)

    override fun close() {
        closed = true
    }
}

/*
 * Runs at most one recording proxy for a studio session. startProxy checks the port, validates
 * settings and prepares TLS before it stops any previous proxy, then builds the proxy and its
 * event hook before it returns. Each forwarded exchange goes through the request observer, which
 * refreshes the activity time, appends to the in-memory traffic log and publishes a JSON event to
 * the session channel. stopProxy closes the hook and the proxy together, and closeIfIdle calls it
 * once activity is older than the timeout. The request and response hook calls work only after a
 * start has stored the hook.
 */
package io.ralraro.studio.internal.core.studio.proxy

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.RalraroConfig
import io.ralraro.proxy.Proxy
import io.ralraro.proxy.ProxyTlsSource
import io.ralraro.proxy.RequestObserver
import io.ralraro.studio.internal.core.studio.session.MessageType
import io.ralraro.studio.internal.core.studio.session.MockMessage
import io.ralraro.studio.internal.core.studio.session.SessionStore
import io.ralraro.studio.internal.core.studio.messaging.hooks.HookRegistry
import io.ralraro.studio.internal.core.studio.messaging.hooks.proxy.ProxyEventHook
import io.ralraro.studio.internal.core.studio.messaging.hooks.proxy.ProxyIdleChecker
import io.ralraro.studio.internal.core.studio.dto.ProcEvent
import io.ralraro.studio.internal.core.studio.dto.ProxyData
import io.ralraro.studio.internal.core.studio.dto.ProxyDataRequest
import io.ralraro.studio.internal.core.studio.dto.ProxySettings
import io.ralraro.studio.internal.core.studio.dto.ProxyTrafficEvent
import io.ralraro.studio.internal.core.studio.process.ProcEventSink
import io.ralraro.studio.internal.core.studio.process.ProcessKind

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

import java.io.File
import java.net.ServerSocket
import java.util.Date
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicReference

class ProxyManager(
    private val eventSink: ProcEventSink,
    private val hookRegistry: HookRegistry,
    private val baseUrl: String?,
    private val workingDirectory: String,
    private val channelId: String,
    private val studioClient: SessionStore,
    private val scope: CoroutineScope
) {
    /**
     * Holds the running proxy, and getAndSet in stopProxy hands a given instance to only one
     * closing caller.
     */
    private val proxyRef = AtomicReference<Proxy?>()
    private val hookRef = AtomicReference<ProxyEventHook?>()
    /**
     * Set only once the proxy has been built, so getConnectionInfo returns null both before that
     * and after a stop.
     */
    private var proxyConfig: ProxyConfig? = null
    /**
     * Written by startProxy and by the observer on each exchange, and read by closeIfIdle
     * against the timeout.
     */
    private var lastActivity: Date = Date()
    /**
     * Cleared on each start, and findTraffic scans it linearly.
     */
    private val trafficLog = ConcurrentLinkedDeque<ProxyData>()

    fun getConnectionInfo(): Map<String, String>? {
        val cfg = proxyConfig ?: return null
        // The scheme comes from the live proxy, so a stored config with no running proxy still
        // yields null.
        val scheme = proxyRef.get()?.listenerScheme ?: return null
        return mapOf(
            "host" to cfg.host,
            "port" to cfg.port.toString(),
            "targetBaseURL" to cfg.targetBaseURL,
            "scheme" to scheme
        )
    }

    @Synchronized
    fun startProxy(newConfig: ProxyConfig, config: RalraroConfig): Result<String?> {
        // Checked first, so an occupied port fails without touching a proxy that is already
        // running.
        if (!isPortFree(newConfig.port)) return Result.failure(
            IllegalStateException(
                "The proxy cannot start, as port ${newConfig.port} is used by another application. Please pick another Proxy Port."
            )
        )
        // Validation and TLS preparation finish before stopProxy, so a bad setting returns a
        // failure and leaves the current proxy running.
        val prepared = runCatching {
            val resolver = File(workingDirectory)
            val settings = newConfig.settings ?: ProxySettings()
            // Every validation message is joined with ". " into one exception message.
            settings.validationErrors(resolver).takeIf { it.isNotEmpty() }
                ?.let { throw IllegalArgumentException(it.values.joinToString(". ")) }
            val tlsConfig = settings.tlsConfig(resolver)
            tlsConfig.cert?.prepareListenerKeyStore()
            ProxyTlsSource.Explicit(tlsConfig).prepare()
        }.getOrElse { return Result.failure(it) }
        stopProxy()

        trafficLog.clear()
        // The proxy is built before startProxy returns, so proxyRef, hookRef and proxyConfig are
        // set before its event is emitted, and a build failure is returned to the caller.
        runCatching {
            lastActivity = Date()
            val server = Proxy(
                newConfig.host,
                newConfig.port,
                newConfig.targetBaseURL,
                newConfig.outputDir,
                prepared,
                newConfig.timeoutInMilliseconds,
                newConfig.filter,
                RequestObserver { request, response ->
                    lastActivity = Date()
                    // A null method or path is stored as an empty string by recordExchange.
                    recordExchange(request.method, request.path, response.status, request, response)
                },
                false
            )
            val proxyEventHook = ProxyEventHook(
                server,
                newConfig,
                hookRegistry,
                baseUrl,
                workingDirectory,
                config
            )
            server.register(proxyEventHook)

            proxyRef.set(server)
            hookRef.set(proxyEventHook)
            proxyConfig = newConfig
        }.getOrElse { return Result.failure(it) }
        eventSink.emit(ProcEvent(kind = ProcessKind.PROXY, host = newConfig.host, port = newConfig.port.toString(), baseUrl = newConfig.targetBaseURL))
        // The returned scheme comes from the prepared TLS source, not from the server.
        return Result.success(prepared.listenerScheme)
    }

    @Synchronized
    fun stopProxy(): Boolean {
        // Both references are cleared before closing, so closeIfIdle and the hook calls stop
        // seeing the old instance.
        val proxy = proxyRef.getAndSet(null)
        val hook = hookRef.getAndSet(null)
        val port = proxyConfig?.port
        val config = proxyConfig?.targetBaseURL
        proxyConfig = null
        hook?.close()
        // When no proxy was running, the method returns false with no stopped event, though a
        // leftover hook is still closed.
        proxy?.close() ?: return false
        eventSink.emitStopped(ProcEvent(kind = ProcessKind.PROXY, baseUrl = config, stopped = true, port = port.toString()))
        return true
    }

    fun closeIfIdle(timeout: Long) {
        // With no proxy running there is nothing to time out.
        proxyRef.get() ?: return
        if (ProxyIdleChecker.isIdle(lastActivity, timeout)) stopProxy()
    }

    /**
     * Matches method ignoring case, exact path, status against the request's response field, and
     * both content types. An empty list means no recorded exchange fits.
     */
    fun findTraffic(request: ProxyDataRequest): List<ProxyData> =
        trafficLog.filter { it.method.equals(request.method, ignoreCase = true) && it.path == request.path && it.status == request.response && it.requestContentType == request.requestContentType && it.responseContentType == request.responseContentType }
    /**
     * Throws when there is no hook, which includes the time before any start has finished.
     */
    fun applyRequestHook(request: ProxyDataRequest) { (hookRef.get() ?: throw IllegalStateException("Proxy Event Hook Not Found")).applyRequest(request) }
    fun applyResponseHook(request: ProxyDataRequest) { (hookRef.get() ?: throw IllegalStateException("Proxy Event Hook Not Found")).applyResponse(request) }

    /**
     * Entries added here are found by findTraffic but are never published to the channel.
     */
    fun addTraffic(data: ProxyData) {
        trafficLog.add(data)
    }

    private fun recordExchange(method: String?, path: String?, status: Int, request: HttpRequest, response: HttpResponse) {
        val data = ProxyData(path ?: "", method ?: "", status, request, response)
        trafficLog.add(data)
        publishTraffic(data)
    }

    private fun publishTraffic(data: ProxyData) {
        val eventJson = Json.encodeToString(ProxyTrafficEvent.serializer(), ProxyTrafficEvent(data))
        // Sending runs in its own coroutine, so the observer does not wait on the session store.
        scope.launch { studioClient.save(channelId, MockMessage("proxy-traffic", MessageType.DATA, eventJson)) }
    }

    // A port counts as free when a server socket can be bound to it.
    private fun isPortFree(port: Int): Boolean {
        return try {
            // The socket is closed at once. Any exception counts as not free, such as a busy port
            // or one above 65535, while port 0 binds an ephemeral port and reports true.
            ServerSocket(port).use { true }
        } catch (_: Exception) {
            false
        }
    }
}

/*
 * The live proxy behind `proxy --live`. It reads the proxy settings under ralraro.proxy in the
 * configuration file (targetBaseURL, port, filter, timeoutInMilliseconds and the certificate
 * settings, as the studio's start request has them), listens on --host, and runs the studio's
 * proxy manager until the program stops or the calling thread is interrupted. Each exchange is
 * shown as it passes (in full with --debug); recordings go beside the configuration file.
 */
package io.ralraro.studio.internal.proxy

import io.ralraro.core.config.toRalraroConfig
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.yamlMapper
import io.ralraro.studio.internal.core.studio.dto.ProxyTrafficEvent
import io.ralraro.studio.internal.core.studio.dto.StartProxyRequest
import io.ralraro.studio.internal.core.studio.messaging.hooks.HookRegistry
import io.ralraro.studio.internal.core.studio.process.ProcEventSink
import io.ralraro.studio.internal.core.studio.proxy.ProxyConfig
import io.ralraro.studio.internal.core.studio.proxy.ProxyManager
import io.ralraro.studio.internal.core.studio.session.SessionStore
import io.ralraro.studio.internal.core.studio.util.ProxyStartResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.Json
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch

/**
 * Registers the command as "proxy". mixinStandardHelpOptions adds the standard --help and
 * --version options.
 */
@Command(
    name = "proxy",
    mixinStandardHelpOptions = true,
    description = ["Run the live proxy set under ralraro.proxy in the configuration file and show each exchange as it passes"]
)
/**
 * The Int returned by call is the exit code. It is 1 when the configuration file is missing, when
 * the proxy settings are rejected or when the proxy fails to start. It is 0 once the wait ends,
 * whether by interruption or not.
 */
class LiveProxyCallable : Callable<Int> {
    @Option(names = ["-c", "--config"], description = ["Configuration file (default: ralraro.yaml)"])
    private var configPath: String = "ralraro.yaml"

    @Option(names = ["--host"], description = ["Host to listen on (default: localhost)"])
    private var listenHost: String = "localhost"

    @Option(names = ["--debug"], description = ["Show each exchange in full"])
    private var debug: Boolean = false

    /**
     * These setters write the same fields as the picocli options. A caller can configure the
     * command with them without parsing arguments.
     */
    fun setConfigFile(path: String) {
        configPath = path
    }

    fun setHost(host: String) {
        listenHost = host
    }

    fun setDebugLog(debugLog: Boolean) {
        debug = debugLog
    }

    override fun call(): Int {
        // Making the path absolute means parentFile is not null for a bare name such as the
        // default "ralraro.yaml". That parent directory becomes the base for resolving settings
        // and for recordings.
        val configFile = File(configPath).absoluteFile
        if (!configFile.isFile) {
            logger.log("The configuration file ${configFile.path} does not exist")
            return 1
        }
        // The JSON pointer yields a missing node when ralraro or proxy is absent. isObject is then
        // false, and the default StartProxyRequest is used.
        val section = yamlMapper.readTree(configFile).at("/ralraro/proxy")
        // The Jackson node is turned back into JSON text so that kotlinx.serialization can decode
        // it into the request type.
        val request = if (section.isObject) Json.decodeFromString<StartProxyRequest>(section.toString()) else StartProxyRequest()
        val baseDir = configFile.parentFile
        // copy puts --host over any host set in the file, so the listen address always comes from
        // the command line.
        val config = ProxyConfig.create(request.copy(host = listenHost), baseDir, null).getOrElse {
            logger.log("${it.message} under ralraro.proxy in ${configFile.path}")
            return 1
        }
        val scope = CoroutineScope(Dispatchers.IO)
        // SessionStore is a fun interface, so this lambda gets every traffic message. The session
        // key is ignored. Each message text is decoded as a ProxyTrafficEvent to print one summary
        // line.
        val traffic = SessionStore { _, message ->
            val event = Json.decodeFromString<ProxyTrafficEvent>(message.text)
            logger.log("${event.method} ${event.path} -> ${event.status}")
            if (debug) logger.log(message.text)
        }
        // The sink logs only events whose stopped flag is set. Every other process event is
        // dropped.
        val manager = ProxyManager(ProcEventSink { if (it.stopped) logger.log("Live proxy stopped") }, HookRegistry(), null, baseDir.path, "live", traffic, scope)
        // startProxy returns a Result. On success it holds the scheme used in the address printed
        // below.
        val scheme = manager.startProxy(config, configFile.toRalraroConfig()).getOrElse {
            logger.log(it.message ?: it.toString())
            return 1
        }
        // formatHost brackets IPv6 literals. For example, host "::1" with port 9000 prints as
        // "[::1]:9000".
        logger.log("Live proxy on $scheme://${ProxyStartResult.formatHost(listenHost)}:${config.port} forwarding to ${config.targetBaseURL}")
        // The hook stops the proxy when the JVM shuts down, for example on Ctrl+C, since the latch
        // wait below never ends by itself.
        val shutdown = Thread { manager.stopProxy() }
        Runtime.getRuntime().addShutdownHook(shutdown)
        return try {
            // Nothing counts this latch down, so the thread blocks here until it is interrupted.
            CountDownLatch(1).await()
            0
        } catch (_: InterruptedException) {
            0
        } finally {
            // The finally block stops the proxy and cancels the IO scope on both exit paths of the
            // wait.
            manager.stopProxy()
            scope.cancel()
            // removeShutdownHook throws IllegalStateException while the JVM is already shutting
            // down. runCatching absorbs that case.
            runCatching { Runtime.getRuntime().removeShutdownHook(shutdown) }
        }
    }
}

/*
 * Runs the lint HTTP server and blocks until it stops. start builds an Insights publisher, starts
 * the config refresh scheduler and creates the engine with its routes. It then waits on a latch
 * that the ApplicationStopped event releases. Stopping runs both from the engine's stop-preparing
 * event and from a registered shutdown task, and the outer finally stops the scheduler and shuts
 * the publisher down on every exit.
 */
package io.ralraro.enterprise.exec.internal.insights

import com.auth0.jwk.JwkProvider
import io.ktor.server.application.ApplicationStopPreparing
import io.ktor.server.application.ApplicationStopped
import io.ralraro.commons.shutdown.CoreShutdownIntent
import io.ralraro.commons.shutdown.ShutdownTask
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.license.core.LicenseV3
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.CountDownLatch

class LintServer(
    private val port: Int,
    val config: LintServerSettings,
    private val license: LicenseV3,
) {
    private val events: RequestToken = RequestToken()
    /**
     * Providers exist only when JWT settings are present; otherwise the map is empty.
     */
    val jwkProviders: Map<String, JwkProvider> = config.jwt?.let { jwt ->
        createProviders(jwt.issuerJwksUrls)
    }.orEmpty()
    private val registry = RepositoryStore()
    /**
     * The loader fills the shared registry and resolves paths against the absolute working
     * directory.
     */
    private val configLoader = RepositoryConfigLoader(
        store = registry,
        repositoryDir = Path.of("").toAbsolutePath(),
    )
    private val lifecycle = ConfigRefreshScheduler(
        configLoader = configLoader,
    )

    fun start() {
        // Both timeouts are read once when start begins and kept for the server's whole run.
        val abandonTimeout = shutdownDrainDuration()
        val requestTimeoutMillis = requestTimeoutMillis()
        LintLogger.info(
            component = "server",
            event = "server.starting",
            fields = mapOf(
                "port" to port,
            ),
        )
        // A single publisher is created for each start call, so the routes and the stop path share
        // it.
        val publisher = InsightsPublisher(
            client = LintBatchReporter(),
            license = license,
            retryPolicy = config.insightsRetryPolicy,
            limits = config.insightsQueue,
        )
        try {
            lifecycle.start()
            val engine = createEngine(
                port = port,
                tls = config.tls,
                module = {
                    val scheme = if (config.tls == null) "http" else "https"
                    configureApplication(
                        port = port,
                        scheme = scheme,
                        loader = configLoader,
                        jwt = config.jwt,
                        jwkProviders = jwkProviders,
                        uris = config.allowedConfigRepoUrls,
                        specFiles = config.allowedSpecDownloadHosts,
                        maxBody = config.maxSpecCodePoints,
                        license = license,
                        publisher = publisher,
                        token = events,
                        deadlineMs = requestTimeoutMillis,
                    )
                },
            )
            // start blocks on this latch, and only the ApplicationStopped subscription counts it
            // down.
            val stopped = CountDownLatch(1)
            engine.environment.monitor.subscribe(ApplicationStopped) {
                stopped.countDown()
            }
            // Runs both when the engine prepares to stop and from the shutdown hook.
            val stopServer: () -> Unit = {
                events.markConsumed()
                lifecycle.stop()
                publisher.abandon(abandonTimeout)
            }
            // This event and the shutdown task both call stopServer, so it can run more than once
            // during one shutdown.
            engine.environment.monitor.subscribe(ApplicationStopPreparing) { stopServer() }
            val shutdownTask = RalraroLifecycle.shutdownRegistrar.register(
                ShutdownTask(
                    "enterprise.lint-server",
                    CoreShutdownIntent.GENERAL,
                    { stopServer() },
                ),
            )
            try {
                engine.start(wait = false)
                stopped.await()
            } finally {
                // The task is closed whether waiting ends normally or with an exception.
                shutdownTask.close()
            }
        } catch (exception: Throwable) {
            // The failure is logged twice under one event name, with the class name at info level
            // and then with the full throwable at error level, before it is rethrown unchanged.
            LintLogger.info(
                component = "server",
                event = "server.start_failed",
                fields = mapOf(
                    "port" to port,
                    "outcome" to "failure",
                    "exceptionType" to exception::class.java.name,
                ),
            )
            LintLogger.error(
                component = "server",
                event = "server.start_failed",
                fields = mapOf(
                    "port" to port,
                    "outcome" to "failure",
                ),
                throwable = exception,
            )
            throw exception
        } finally {
            // This also runs after a normal stop, so the scheduler can be stopped again after
            // stopServer, and the publisher gets a zero wait.
            lifecycle.stop()
            publisher.shutdown(Duration.ZERO)
        }
    }
}

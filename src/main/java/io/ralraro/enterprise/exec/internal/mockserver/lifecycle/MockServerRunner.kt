/*
 * Runs a mock command on its own daemon thread and tracks its lifecycle with a small state machine
 * guarded by one lock. start() launches the thread, waits for stubs and marks the server running
 * only if the thread is still alive; otherwise it rolls back through stop() and rethrows. stop()
 * closes the command, joins the thread with a timeout, then releases resources. Release can be
 * reached both from the server thread's finally block and from stop(), and the STOPPED check under
 * the lock lets only the first successful release run onStop.
 */
package io.ralraro.enterprise.exec.internal.mockserver.lifecycle

import io.ralraro.enterprise.exec.internal.mock.MockCommand
import io.ralraro.enterprise.exec.internal.dependencytool.MockServerResources
import io.ralraro.enterprise.exec.mcp.dto.MockServerIdentity
import java.io.File
import kotlin.concurrent.thread

internal class MockServerRunner(
    private val task: MockCommand,
    internal val resources: MockServerResources?,
    val identity: MockServerIdentity,
    private val logDirectory: File? = null,
    private val onStop: (MockServerRunner) -> Unit,
    private val timeoutMillis: Long = 5_000L
) {
    private val stateLock = Any()

    private var state = MockServerState.STARTING

    /**
     * Created unstarted so that start() decides when it runs; the daemon flag keeps it from
     * holding the JVM open, and ::releaseResources lets the thread clean up when the command
     * returns on its own.
     */
    private val thread: Thread = thread(start = false, isDaemon = true, name = "ralraro-mock-${identity.mockId}") {
        runMockServer(task, identity, ::releaseResources)
    }

    fun start() {
        try {
            thread.start()
            task.waitForStubs()
            synchronized(stateLock) {
                // If the command already returned, its cleanup may have moved state past STARTING,
                // so this check fails and start() tears down instead of reporting a dead server as
                // running.
                check(state == MockServerState.STARTING && thread.isAlive) {
                    "Mock server '${identity.mockId}' exited before readiness completed."
                }
                state = MockServerState.RUNNING
            }
        } catch (startupFailure: Throwable) {
            // A failure thrown by stop() wins over the failure it returns
            val stopFailure = runCatching { stop() }.let { it.exceptionOrNull() ?: it.getOrNull() }
            stopFailure?.let(startupFailure::addSuppressed)
            throw startupFailure
        }
    }

    // Returns the shutdown or cleanup failure instead of throwing it
    fun stop(): Throwable? {
        synchronized(stateLock) {
            // Once STOPPED, the state is left as it is; otherwise it reads as cleanup_pending
            // until releaseResources finishes.
            if (state != MockServerState.STOPPED) state = MockServerState.CLEANUP_PENDING
        }
        // Closing the command first is what lets call() return so the join below can finish.
        val closeFailure = runCatching { task.close() }.exceptionOrNull()
        val joinFailure = runCatching {
            joinThread()
            // With the interrupt retry the wait can reach twice timeoutMillis, e.g. 10 seconds
            // with the default 5,000.
            if (thread.isAlive) {
                thread.interrupt()
                joinThread()
            }
        }.exceptionOrNull()
        val shutdownFailure = joinFailure ?: closeFailure
        // While the thread is alive, resources are not released, because the server may still be
        // using them.
        if (thread.isAlive) {
            return IllegalStateException("Timed out waiting for mock server to stop")
                .apply { shutdownFailure?.let(::addSuppressed) }
        }

        val cleanupFailure = runCatching { releaseResources() }.exceptionOrNull()
        return if (shutdownFailure != null) {
            cleanupFailure?.let(shutdownFailure::addSuppressed)
            shutdownFailure
        } else {
            cleanupFailure
        }
    }

    val stateName: String
        get() = synchronized(stateLock) { state.label }

    val isThreadAlive: Boolean
        get() = thread.isAlive

    private fun releaseResources() {
        synchronized(stateLock) {
            // Makes release idempotent between the server thread and stop().
            if (state == MockServerState.STOPPED) return
            state = MockServerState.CLEANUP_PENDING

            val closeFailure = runCatching { resources?.close() }.exceptionOrNull()
            val logCleanupFailure = runCatching {
                if (logDirectory != null && !logDirectory.deleteRecursively()) {
                    throw IllegalStateException("Could not remove mock log directory: ${logDirectory.path}")
                }
            }.exceptionOrNull()
            // A close failure is reported first with the log failure suppressed; on any failure
            // onStop is skipped and state stays cleanup_pending, so a later call tries again.
            val cleanupFailure = closeFailure ?: logCleanupFailure
            if (cleanupFailure != null) {
                if (closeFailure != null && logCleanupFailure != null) {
                    cleanupFailure.addSuppressed(logCleanupFailure)
                }
                throw cleanupFailure
            }
            onStop(this)
            state = MockServerState.STOPPED
        }
    }

    private fun joinThread() {
        try {
            thread.join(timeoutMillis)
        } catch (interrupted: InterruptedException) {
            // Restores the interrupt flag that catching cleared before passing the exception on.
            Thread.currentThread().interrupt()
            throw interrupted
        }
    }

    private companion object {
        fun runMockServer(
            task: MockCommand,
            identity: MockServerIdentity,
            releaseResources: () -> Unit
        ) {
            try {
                task.call()
            } catch (serverFailure: Throwable) {
                System.err.println("[MockServerTool] Mock '${identity.mockId}' failed: ${serverFailure.message}")
                serverFailure.printStackTrace(System.err)
            } finally {
                // Cleanup failures here are only logged, because no caller is waiting on this
                // thread.
                runCatching { releaseResources() }
                    .onFailure { cleanupFailure ->
                        System.err.println("[MockServerTool] Failed to clean up mock '${identity.mockId}': ${cleanupFailure.message}")
                    }
            }
        }
    }

    private enum class MockServerState(val label: String) {
        STARTING("starting"),
        RUNNING("running"),
        CLEANUP_PENDING("cleanup_pending"),
        STOPPED("stopped")
    }
}

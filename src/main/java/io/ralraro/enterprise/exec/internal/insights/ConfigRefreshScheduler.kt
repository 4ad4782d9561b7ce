/*
 * Runs the loader's background refresh on one thread: a first run after five minutes, then five
 * minutes after each run ends. Each run prunes cached branch keys before refreshing entries, and
 * runs never overlap.
 */
package io.ralraro.enterprise.exec.internal.insights

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class ConfigRefreshScheduler(private val configLoader: RepositoryConfigLoader) {
    private val scheduler = Executors.newSingleThreadScheduledExecutor()

    fun start() {
        scheduler.scheduleWithFixedDelay({ refreshOnce() }, 5, 5, TimeUnit.MINUTES)
    }

    fun stop() {
        // shutdownNow interrupts a running refresh, and refreshOnce then returns without logging.
        scheduler.shutdownNow()
    }

    private fun refreshOnce() {
        // Catching Exception keeps the schedule alive, since a task that throws stops all its
        // later executions.
        try {
            configLoader.refreshCachedBranches()
            configLoader.refreshEntries()
        } catch (e: Exception) {
            if (Thread.currentThread().isInterrupted) return
            LintLogger.info(
                "config", "config.refresh_failed", mapOf(
                    "outcome" to "failure",
                    "exceptionType" to e::class.java.name,
                )
            )
        }
    }
}

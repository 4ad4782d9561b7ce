/*
 * Prints a boxed deprecation notice for a runner class at most once while the process runs, and
 * once more at shutdown. warnDeprecated builds the text, prints it under the shared lock if it has
 * not been printed, and then registers a single shutdown task that calls printOnShutdown. Every
 * flag is changed only under that lock. Calling setEnabled(false) before exit also suppresses the
 * shutdown print, because printOnShutdown checks enabled again.
 */
package io.ralraro.enterprise.internal

import io.ralraro.commons.shutdown.CoreShutdownIntent
import io.ralraro.commons.shutdown.ShutdownRegistration
import io.ralraro.core.lifecycle.RalraroLifecycle

object RunnerDeprecationWarning {
    private val lock = Any()
    @Volatile private var printed = false
    @Volatile private var registration: ShutdownRegistration? = null
    @Volatile private var shutdownPrinted = false
    @Volatile private var enabled = true

    fun setEnabled(value: Boolean) {
        synchronized(lock) {
            enabled = value
        }
    }

    fun warnDeprecated(runner: Class<*>) {
        // This check is done without the lock, so enabled is read again under the lock. When
        // disabled, the method returns before registering any shutdown task.
        if (!enabled) {
            return
        }

        val message = buildMessage(runner)
        synchronized(lock) {
            if (!printed && enabled) {
                println(message)
                printed = true
            }

            // A non-null registration means the shutdown task already exists, so repeated calls
            // never add a second one.
            if (registration != null) {
                return
            }

            // Print the warning once more when the process shuts down.
            RalraroLifecycle.shutdownRegistrar.register("enterprise.contract-test.deprecation-warning", CoreShutdownIntent.GENERAL) {
                printOnShutdown(message)
            }.also { registration = it }
        }
    }

    private fun buildMessage(runner: Class<*>): String {
        val lines = listOf(
            "The runner $runner is deprecated.",
            "Please use `io.ralraro.enterprise.RalraroContractTest` instead."
        )

        val width = lines.maxOf { it.length }
        // The border is two characters wider than the longest line so that it spans the "| " and "
        // |" padding. For example, a 40-character line gives 42 dashes.
        val border = "+" + "-".repeat(width + 2) + "+"

        return buildString {
            appendLine(border)
            lines.forEach { line ->
                appendLine("| ${line.padEnd(width)} |")
            }
            appendLine(border)
        }
    }

    private fun printOnShutdown(message: String) {
        synchronized(lock) {
            // shutdownPrinted is separate from printed, so the notice still appears at exit after
            // the first print.
            if (enabled && !shutdownPrinted) {
                println(message)
                shutdownPrinted = true
            }
        }
    }
}

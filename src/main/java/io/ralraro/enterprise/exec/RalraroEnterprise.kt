/*
 * Command-line entry point. It initializes the lifecycle as a jar run with the raw arguments, then
 * sets the picocli help width, log forwarding and the uncaught-exception handler. After that it
 * dispatches to the main command tree.
 */
package io.ralraro.enterprise.exec

import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.core.utilities.SystemExit
import io.ralraro.core.utilities.UncaughtExceptionHandler
import io.ralraro.enterprise.exec.internal.MainCommandLine
import io.ralraro.enterprise.executable.JULForwarder
import io.ralraro.enterprise.internal.RunnerDeprecationWarning
import io.ralraro.license.core.Executor

class RalraroEnterprise {
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            RunnerDeprecationWarning.setEnabled(false)
            RalraroLifecycle.initialize(Executor.JAR, args.toList())
            setUsageWidthAuto()
            forwardJulLogs()
            Thread.setDefaultUncaughtExceptionHandler(UncaughtExceptionHandler())
            // The exit code from picocli's execute becomes the process exit status.
            SystemExit.exitWith(MainCommandLine.buildCommandLine().execute(*args))
        }

        private fun setUsageWidthAuto() {
            // Set before any help is rendered, because picocli reads this property when sizing
            // usage text.
            System.setProperty("picocli.usage.width", "auto")
        }

        private fun forwardJulLogs() {
            JULForwarder.forward()
        }
    }
}

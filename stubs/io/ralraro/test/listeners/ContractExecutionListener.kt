/* Stand-in for the outside library io.ralraro.test (contract execution listener): written from this project's callers,
 * called members only. Registered with the JUnit Platform launcher through META-INF/services, it counts the tests and
 * containers of a test plan that fail and prints each with its message; exitCode() is 1 when any failed in the last
 * plan, else 0. */
package io.ralraro.test.listeners

import io.ralraro.core.log.logger
import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.launcher.TestExecutionListener
import org.junit.platform.launcher.TestIdentifier
import org.junit.platform.launcher.TestPlan
import java.util.concurrent.atomic.AtomicInteger

class ContractExecutionListener : TestExecutionListener {
    override fun testPlanExecutionStarted(testPlan: TestPlan) {
        failures.set(0)
    }

    override fun executionFinished(testIdentifier: TestIdentifier, testExecutionResult: TestExecutionResult) {
        if (testExecutionResult.status != TestExecutionResult.Status.FAILED) return
        failures.incrementAndGet()
        val message = testExecutionResult.throwable.map { it.message ?: it.toString() }.orElse("")
        logger.log("${testIdentifier.displayName} failed: $message")
    }

    companion object {
        private val failures = AtomicInteger(0)

        fun exitCode(): Int = if (failures.get() > 0) 1 else 0
    }
}

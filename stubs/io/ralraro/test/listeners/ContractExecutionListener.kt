/* Stand-in for the outside library io.ralraro.test (contract execution listener): written from this project's callers,
 * called members only. Registered with the JUnit Platform launcher through META-INF/services, it counts the tests and
 * containers of a test plan that fail; exitCode() is 1 when any failed in the last plan, else 0. */
package io.ralraro.test.listeners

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
        if (testExecutionResult.status == TestExecutionResult.Status.FAILED) failures.incrementAndGet()
    }

    companion object {
        private val failures = AtomicInteger(0)

        fun exitCode(): Int = if (failures.get() > 0) 1 else 0
    }
}

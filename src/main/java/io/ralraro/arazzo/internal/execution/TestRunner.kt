/*
 * Runs a chain of workflows for one context as dynamic tests, handing its sleeper, license check,
 * executor and hooks to RunFactory. The runner holds an executor, by default a fresh cached thread
 * pool, and close shuts that executor down.
 */
package io.ralraro.arazzo.internal.execution

import io.ralraro.arazzo.internal.execution2.RunFactory
import io.ralraro.arazzo.internal.workflow.Workflow
import org.junit.jupiter.api.DynamicTest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class TestRunner(
    private val context: ArazzoStep,
    private val sleeper: Sleeper = Sleepers.SYSTEM_SLEEPER,
    private val workflows: List<Workflow>,
    private val licenseCheck: LicenseCheck = LicenseGuard,
    private val executor: ExecutorService = Executors.newCachedThreadPool(),
    private val hooks: WorkflowListener2 = WorkflowListener2.noOpListener,
) : AutoCloseable {
    /**
     * shutdownNow interrupts tasks that are still running, so closing before the tests finish cuts
     * them short.
     */
    override fun close() {
        executor.shutdownNow()
    }

    fun runTests(report: (ExecutionResult, String) -> Unit): Sequence<DynamicTest> {
        // No workflows means no tests, and RunFactory is never called.
        if (workflows.isEmpty()) return emptySequence()

        return RunFactory.createRun(
            step = context,
            workflows = workflows,
            sleeper = sleeper,
            licenseCheck = licenseCheck,
            executor = executor,
            listener = hooks,
            onReport = report
        ).tests
    }
}

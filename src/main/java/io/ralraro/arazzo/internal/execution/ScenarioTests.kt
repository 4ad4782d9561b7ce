/*
 * Exposes JUnit dynamic tests for a set of workflows, delegating generation to a
 * WorkflowTestGenerator built once from the inputs file and workflows.
 */
package io.ralraro.arazzo.internal.execution

import io.ralraro.arazzo.internal.workflow.Workflow
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory
import java.io.File
import java.util.stream.Stream

class ScenarioTests(
    val workflows: List<Workflow>,
    file: File
) {
    private val runner = WorkflowTestGenerator(file, workflows)

    /**
     * Uses the no-op listener, so no completion callbacks are delivered.
     */
    @TestFactory
    fun createTests(report: (ArazzoStep, ExecutionResult, String) -> Unit): Stream<DynamicTest> {
        return createTests(report, WorkflowListener.noOp())
    }

    fun createTests(
        report: (ArazzoStep, ExecutionResult, String) -> Unit,
        listener: WorkflowListener,
    ): Stream<DynamicTest> {
        return runner.generateTests(report, listener)
    }
}

/*
 * Immutable snapshot of one engine run: the step cursor, the data store, and queued skipped steps,
 * forks and input assertions.
 */
package io.ralraro.arazzo.internal.execution2

import io.ralraro.arazzo.internal.execution.WorkflowDocument

data class EngineState(
    val run: WorkflowCursor,
    val store: WorkflowDocument,
    val skipped: List<FlowStep> = emptyList(),
    val pendingForks: List<PendingFork> = emptyList(),
    val inputAssertions: List<PendingInputAssertion> = emptyList(),
)

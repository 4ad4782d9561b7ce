/*
 * Resolves background step forks held in an EngineState: it blocks on their futures, folds each
 * outcome into the shared store, and turns the outcomes into an ordered list of state snapshots
 * paired with log events. Each public resolve method first picks fork indices, then applyIndices
 * joins any running futures, and buildResult walks the same indices through a small state machine
 * (Complete or Stored, then Reporting, then Applied or FailureReported). Every helper returns a
 * new EngineState, and fork positions never change, so indices chosen at the start stay valid
 * throughout. The overall StepResult is computed from the joined outcomes.
 */
package io.ralraro.arazzo.internal.execution2

import io.ralraro.arazzo.internal.execution.ArazzoStep
import io.ralraro.arazzo.internal.execution.describeStep
import io.ralraro.core.Result
import io.ralraro.core.utilities.exceptionCauseMessage
import java.util.concurrent.CompletableFuture

class StepResolver(
    private val runContext: ArazzoStep,
    private val executor: StepEvaluator,
) {
    // Resolves only the leading forks whose futures have already completed.
    fun resolveCompleted(state: EngineState): ForkPlan {
        // isSettled is true for every non-running fork as well, so the prefix stops only at the
        // first unfinished future. For example, with [done, done, running, done] only indices 0
        // and 1 are resolved. Because stepIds is empty below, failures found here are Stored
        // rather than reported, and the result is always Succeeded.
        val pending = state.pendingForks.takeWhile(::isSettled)
        if (pending.isEmpty()) {
            return ForkPlan(updates = emptyList(), outcome = StepResult.Succeeded)
        }
        val indices = pending.indices
        val progress = applyIndices(state, indices)
        return buildResult(progress, indices, emptySet(), StepResult.Succeeded)
    }

    fun resolveAll(state: EngineState): ForkPlan {
        return resolveIndices(state)
    }

    /**
     * Matches the argument against each fork's workflow id. Like resolveCompleted, it passes no
     * step ids, so failing outcomes are stored and the result is Succeeded.
     */
    fun resolveByWorkflowId(state: EngineState, workflowId: String): ForkPlan {
        val indices = state.pendingForks.indices.filter { index ->
            state.pendingForks[index].source.workflow.workflowId == workflowId
        }
        if (indices.isEmpty()) {
            return ForkPlan(updates = emptyList(), outcome = StepResult.Succeeded)
        }
        val progress = applyIndices(state, indices)
        return buildResult(progress, indices, stepIds = emptySet(), baseResult = StepResult.Succeeded)
    }

    fun resolveByNames(state: EngineState, stepIds: List<String>): ForkPlan {
        if (stepIds.isEmpty()) {
            return ForkPlan(updates = emptyList(), outcome = StepResult.Succeeded)
        }
        // Requested ids that match no pending fork are logged later, never treated as failures.
        val indices = state.pendingForks.indices.filter { index ->
            stepIds.contains(state.pendingForks[index].stepId)
        }
        if (indices.isEmpty()) {
            return reportUnawaited(state, stepIds)
        }
        return resolveSelected(state, stepIds, indices)
    }

    /**
     * Every pending fork's id is treated as requested, so no failure is deferred as Stored and all
     * failures go into the summary.
     */
    private fun resolveIndices(state: EngineState): ForkPlan {
        val indices = state.pendingForks.indices
        val progress = applyIndices(state, indices)
        val outcomes = collectOutcomes(progress.pendingForks)
        val stepIds = progress.pendingForks.map { it.stepId }.toSet()
        return buildResult(progress, indices, stepIds, summarizeFailures(outcomes))
    }

    private fun resolveSelected(state: EngineState, stepIds: List<String>, indices: List<Int>): ForkPlan {
        val progress = applyIndices(state, indices)
        // Only the requested forks count toward the result; the other forks keep their own status.
        val resolved = indices.map { index -> progress.pendingForks[index] }
        val result = summarizeFailures(collectOutcomes(resolved))
        val expanded = buildResult(progress, indices, stepIds.toSet(), result)
        return appendUnawaited(expanded, stepIds)
    }

    /**
     * Used when nothing matched, so the single update carries the unchanged state with either a
     * debug log or SilentLog.
     */
    private fun reportUnawaited(state: EngineState, stepIds: List<String>): ForkPlan {
        val log = findUnawaited(state, stepIds)
        return ForkPlan(updates = listOf(ForkUpdate(state, log)), outcome = StepResult.Succeeded)
    }

    private fun findUnawaited(state: EngineState, stepIds: List<String>): LogEvent {
        val pending = state.pendingForks.map { it.stepId }
        // For example, a request for [a, b] with pending ids [a, c] yields [b].
        val unawaited = stepIds.filter { it !in pending }
        if (unawaited.isEmpty()) {
            return LogEvent.SilentLog
        }
        val message = "Some requested async tests will not be awaited because they are not pending or didn't exist: ${unawaited.joinToString()}"
        return LogEvent.DebugLog(message)
    }

    private fun appendUnawaited(plan: ForkPlan, stepIds: List<String>): ForkPlan {
        // buildResult always starts its updates with a snapshot, so the early return only covers
        // an empty update list. Fork ids never change during resolution, so the last state gives
        // the same unawaited set as the input state.
        val state = plan.updates.lastOrNull()?.state ?: return plan
        val log = findUnawaited(state, stepIds)
        if (log == LogEvent.SilentLog) {
            return plan
        }
        val updates = plan.updates + ForkUpdate(state, log)
        return plan.copy(updates = updates)
    }

    // Blocks on a running fork and stores its completed outcome.
    private fun resolveAt(state: EngineState, index: Int): EngineState {
        val pending = state.pendingForks[index]
        // Forks that are not Running are returned untouched, so resolving an index twice is
        // harmless.
        val running = pending.status as? StepOutcome3.Running ?: return state
        val completed = awaitOutcome(pending, running.completion)
        val updated = pending.copy(status = StepOutcome3.Complete(completed))
        return replaceStep(state, index, updated)
    }

    private fun applyIndices(state: EngineState, indices: Iterable<Int>): EngineState {
        // The fold threads each updated state into the next call, so earlier joins stay in place.
        return indices.fold(state) { current, index -> resolveAt(current, index) }
    }

    private fun replaceStep(state: EngineState, index: Int, pending: PendingFork): EngineState {
        return state.copy(pendingForks = replaceAt(state.pendingForks, index, pending))
    }

    private fun replaceAt(list: List<PendingFork>, index: Int, pending: PendingFork): List<PendingFork> {
        // Keeps the size and order of the list, which is what lets indices be reused across
        // states.
        return list.mapIndexed { i, fork -> if (i == index) pending else fork }
    }

    private fun isSettled(pending: PendingFork): Boolean {
        return (pending.status as? StepOutcome3.Running)?.completion?.isDone ?: true
    }

    private fun awaitOutcome(pending: PendingFork, future: CompletableFuture<StepOutcome2>): StepOutcome2 {
        return try {
            // join wraps failures in CompletionException, so the cause is unwrapped; an exception
            // with no cause, such as a cancellation, is kept as is.
            future.join()
        } catch (e: Throwable) {
            StepOutcome2.StepFailure(pending.source, e.cause ?: e)
        }
    }

    private fun collectOutcomes(pendings: List<PendingFork>): List<StepOutcome2> {
        // Running and FailureReported forks add nothing; the result is taken from FinishedOutcome
        // statuses.
        return pendings.mapNotNull {  pending ->
            when (val state = pending.status) {
                is StepOutcome3.FailureReported -> null
                is StepOutcome3.Resolved -> state.result
                is StepOutcome3.Running -> null
            }
        }
    }

    private fun summarizeFailures(outcomes: List<StepOutcome2>): StepResult {
        val failures = outcomes.mapNotNull(::toFailure)
        return if (failures.isEmpty()) {
            StepResult.Succeeded
        } else {
            StepResult.StepFailed(Result.Failure.fromFailures(failures))
        }
    }

    /**
     * A completed step counts as failed only when its last store holds a Result.Failure; otherwise
     * this returns null before any breadcrumbs are added. The step id is added first, then the
     * workflow id.
     */
    private fun toFailure(outcome: StepOutcome2): Result.Failure? {
        return when (outcome) {
            is StepOutcome2.LicenseRejected -> Result.Failure("License limit exceeded")
            is StepOutcome2.StepFailure -> {
                val message = outcome.failure.message ?: exceptionCauseMessage(outcome.failure)
                Result.Failure(message)
            }
            is StepOutcome2.StepCompleted -> {
                 (outcome.lastStore.result as? Result.Failure) ?: return null
            }
        }.breadCrumb(outcome.source.step.stepId)
            .breadCrumb(outcome.source.workflow.workflowId)
    }

    private fun failureReport(outcome: StepOutcome2): String? {
        // A null report means the outcome has no failure, which toFailedState uses to choose
        // Applied.
        return toFailure(outcome)?.reportString()
    }

    private fun describeStep(step: FlowStep): String {
        return io.ralraro.arazzo.internal.execution.describeStep(step.workflow.workflowId, step.step.stepId, runContext.name, step.retryCount)
    }

    // Walks the given forks in order, collecting one update per state change.
    private fun buildResult(state: EngineState, indices: Iterable<Int>, stepIds: Set<String>, baseResult: StepResult): ForkPlan {
        // The first update is always a SilentLog snapshot of the input state, so plans from here
        // are never empty. baseResult passes through unchanged; the fold only yields updates.
        val start = ForkProgress(state = state, updates = listOf(ForkUpdate(state, LogEvent.SilentLog)))
        val progress = indices.fold(start) { current, index -> advanceFork(current, index, stepIds) }
        return ForkPlan(updates = progress.updates, outcome = baseResult)
    }

    private fun advanceFork(progress: ForkProgress, index: Int, stepIds: Set<String>): ForkProgress {
        val state = progress.state
        val pending = state.pendingForks[index]
        // Applied, FailureReported and Running forks have nothing left to emit here, so the
        // progress passes through.
        return when (val current = pending.status) {
            is StepOutcome3.Applied -> progress
            is StepOutcome3.FailureReported -> progress
            is StepOutcome3.Complete -> resolveOutcome(index, pending, current.result, progress, stepIds)
            is StepOutcome3.Stored -> resolveDeferred(index, pending, current.result, progress, stepIds)
            is StepOutcome3.Reporting -> continueIteration(index, pending, progress, current)
            is StepOutcome3.Running -> progress
        }
    }

    private fun continueIteration(index: Int, pending: PendingFork, progress: ForkProgress, reporting: StepOutcome3.Reporting): ForkProgress {
        // A LicenseRejected result runs two passes: at index 0 it reports the rejection and moves
        // to 1, and the next pass ends it. A StepCompleted result reports one attempt per pass.
        // With two attempts the passes go 0, 1, then 2 >= 2 ends it, and with no attempts it ends
        // at once.
        return when (val current = reporting.result) {
            is StepOutcome2.StepFailure -> progress
            is StepOutcome2.LicenseRejected -> if (reporting.nextAttemptIndex > 0) {
                retryStep(progress, index, pending, reporting)
            } else {
                rejectLicense(progress, index, pending, reporting, current)
            }
            is StepOutcome2.StepCompleted -> if (reporting.nextAttemptIndex >= current.attempts.size) {
                retryStep(progress, index, pending, reporting)
            } else {
                iterateBatch(index, pending, progress, reporting, current)
            }
        }
    }

    private fun retryStep(progress: ForkProgress, index: Int, pending: PendingFork, reporting: StepOutcome3.Reporting): ForkProgress {
        // The fork settles as Applied when the outcome has no failure, or as FailureReported
        // otherwise, with a silent snapshot.
        val updatedState = replaceStep(progress.state, index, pending.copy(status = toFailedState(reporting)))
        return progress.withUpdate(
            updatedState,
            LogEvent.SilentLog,
        )
    }

    private fun rejectLicense(progress: ForkProgress, index: Int, pending: PendingFork, reporting: StepOutcome3.Reporting, outcome: StepOutcome2.LicenseRejected): ForkProgress {
        // Snapshots the fork in its current Reporting status so the console message is paired with
        // that state.
        val paused = replaceStep(progress.state, index, pending.copy(status = reporting))
        val failure = FailureFactory.createFailureWithFlag(
            source = outcome.source,
            message = "License limit exceeded",
            store = paused.store,
            applyFilter = false,
        )
        val consoleProgress = progress.withUpdate(paused, LogEvent.ConsoleLog("License limit exceeded"))
        // Setting the index to 1 makes the next continueIteration pass end the fork instead of
        // rejecting it again.
        val nextState = reporting.copy(result = outcome, nextAttemptIndex = 1)
        val updated = consoleProgress.withUpdate(
            replaceStep(paused, index, pending.copy(status = nextState)),
            LogEvent.ReportLog(failure, describeStep(outcome.source)),
        )
        return settleIteration(index, pending.copy(status = nextState), nextState, updated)
    }

    // Reports the next attempt of a completed step and records its assertions.
    private fun iterateBatch(index: Int, pending: PendingFork, progress: ForkProgress, reporting: StepOutcome3.Reporting, outcome: StepOutcome2.StepCompleted): ForkProgress {
        val attempt = outcome.attempts[reporting.nextAttemptIndex]
        val nextState = reporting.copy(result = outcome, nextAttemptIndex = reporting.nextAttemptIndex + 1)
        // evaluate may return null, which listOfNotNull drops. The assertions are appended to the
        // engine-wide list, so they build up across forks and attempts.
        val inputAssertion = executor.evaluate(attempt.execution.result)
        val inputAssertions = attempt.execution.inputAssertions + listOfNotNull(inputAssertion)
        val updatedState = replaceStep(progress.state.copy(inputAssertions = progress.state.inputAssertions + inputAssertions), index, pending.copy(status = nextState))
        val log = LogEvent.ReportLog(attempt.execution.result, describeStep(attempt.step))
        val updated = progress.withUpdate(updatedState, log)
        return settleIteration(index, pending.copy(status = nextState), nextState, updated)
    }

    // Failed outcomes of forks not explicitly awaited are stored for later.
    private fun resolveOutcome(index: Int, pending: PendingFork, outcome: StepOutcome2, progress: ForkProgress, stepIds: Set<String>): ForkProgress {
        // The store is merged before the status is chosen, so a Stored outcome has already added
        // its data. resolveDeferred therefore does not merge it again.
        val state = applyOutcome(progress.state, outcome)
        // resolveCompleted and resolveByWorkflowId pass an empty set, so every failing outcome there
        // is deferred. resolveAll passes every id, so nothing is deferred.
        val nextState = if (toFailure(outcome) != null && pending.stepId !in stepIds) {
            StepOutcome3.Stored(outcome)
        } else {
            toStepState(outcome)
        }
        val next = progress.withUpdate(replaceStep(state, index, pending.copy(status = nextState)), LogEvent.SilentLog)
        return settleIteration(index, pending.copy(status = nextState), nextState, next)
    }

    private fun resolveDeferred(index: Int, pending: PendingFork, outcome: StepOutcome2, progress: ForkProgress, stepIds: Set<String>): ForkProgress {
        // A stored failure stays deferred until a caller names its step id.
        if (stepIds.contains(pending.stepId).not()) {
            return progress
        }
        val nextState = toStepState(outcome)
        val state = replaceStep(progress.state, index, pending.copy(status = nextState))
        val next = progress.withUpdate(state, LogEvent.SilentLog)
        return settleIteration(index, pending.copy(status = nextState), nextState, next)
    }

    private fun settleIteration(index: Int, pending: PendingFork, nextState: StepOutcome3, progress: ForkProgress): ForkProgress {
        // Only Reporting loops back, and every Reporting pass raises nextAttemptIndex or settles
        // the fork, so the recursion ends.
        return when (nextState) {
            is StepOutcome3.Applied, is StepOutcome3.FailureReported -> progress
            is StepOutcome3.Complete, is StepOutcome3.Running, is StepOutcome3.Stored -> progress
            is StepOutcome3.Reporting -> continueIteration(index, pending, progress, nextState)
        }
    }

    private fun applyOutcome(state: EngineState, outcome: StepOutcome2): EngineState {
        return when (outcome) {
            is StepOutcome2.LicenseRejected, is StepOutcome2.StepFailure -> state
            is StepOutcome2.StepCompleted -> state.copy(store = state.store.applyChanges(outcome.baseStore, outcome.updatedStore))
        }
    }

    private fun toStepState(outcome: StepOutcome2): StepOutcome3 {
        return when (outcome) {
            is StepOutcome2.StepFailure -> StepOutcome3.FailureReported(outcome)
            is StepOutcome2.LicenseRejected, is StepOutcome2.StepCompleted -> StepOutcome3.Reporting(result = outcome, nextAttemptIndex = 0)
        }
    }

    private fun toFailedState(reporting: StepOutcome3.Reporting): StepOutcome3 {
        return when (failureReport(reporting.result)) {
            null -> StepOutcome3.Applied(reporting.result)
            else -> StepOutcome3.FailureReported(reporting.result)
        }
    }

    /**
     * Accumulator for buildResult's fold: the newest state plus every snapshot emitted so far.
     */
    private data class ForkProgress(
        val state: EngineState,
        val updates: List<ForkUpdate>,
    ) {
        fun withUpdate(state: EngineState, update: LogEvent): ForkProgress {
            // Each update stores the full state after its change, so callers can replay the
            // snapshots in order.
            return copy(state = state, updates = updates + ForkUpdate(state, update))
        }
    }
}

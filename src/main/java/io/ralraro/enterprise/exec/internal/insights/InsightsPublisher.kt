/*
 * Queues Insights report batches in memory and delivers them to the reporting client one at a time
 * on a single background daemon thread. Callers reserve byte capacity, then serialize the payload
 * outside the lock, then enqueue it under one shared ReentrantLock, whose condition wakes the
 * publisher loop. The loop always works on the queue head: it sends the batch, retries it with
 * backoff, or, once retries in a cycle run out, marks it blocked and polls readiness until the
 * service is ready again. Shutdown sets a draining flag and a deadline, waits for the thread, then
 * interrupts it and logs any batches left unsent.
 */
package io.ralraro.enterprise.exec.internal.insights

import io.ralraro.license.core.LicenseV3
import io.ralraro.reporter.InsightsReadiness
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.ArrayDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class InsightsPublisher(
    private val client: LintBatchReporter,
    private val license: LicenseV3,
    private val retryPolicy: InsightsRetryPolicy,
    private val limits: InsightsQueueSettings = InsightsQueueSettings(),
    private val clock: Clock = Clock.systemUTC(),
    private val admitter: PayloadCodec = PayloadCodec(),
    private val readinessPollInterval: Duration = Defaults.readinessPollInterval,
    private val readinessCheck: (LicenseV3) -> InsightsReadiness = client::readiness,
) {
    /**
     * Default timings: 30 s for a graceful shutdown, a one-minute readiness poll, and a 100 ms
     * join after interrupting the publisher thread.
     */
    private companion object Defaults {
        val shutdownTimeout: Duration = Duration.ofSeconds(30)
        val readinessPollInterval: Duration = Duration.ofMinutes(1)
        const val joinTimeoutMillis = 100L
    }

    /**
     * Guards every mutable field below, including the mutable fields of each QueuedBatch.
     * stateChanged is signalled on enqueue, on every delivery outcome, on readiness results and on
     * stop, so both the publisher loop and awaitEmpty wake up.
     */
    private val lock = ReentrantLock()
    private val stateChanged = lock.newCondition()
    private val queue = ArrayDeque<QueuedBatch>()
    private val rejectedReports = mutableListOf<PendingReport>()
    private val publisherThread = Thread(::publishLoop, "ralraro-insights-publisher").apply { isDaemon = true }

    private var deliveredReports = 0L
    private var deliveredBatches = 0L
    private var queuedBytes = 0L
    /**
     * Bytes promised to callers that are still serializing outside the lock; they count against
     * capacity so that concurrent publishers cannot oversubscribe it.
     */
    private var reservedBytes = 0L
    private var lastDeliveredAt: Instant? = null
    private var draining = false
    private var deadlineNanos: Long? = null
    private var stopped = false

    init {
        // A zero or negative interval would make a not-ready blocked batch poll readiness again at
        // once, in a tight loop.
        require(!readinessPollInterval.isNegative && !readinessPollInterval.isZero) { "Insights readiness poll interval must be greater than zero." }
        publisherThread.start()
    }

    /**
     * Checks acceptance cheaply first, then measures the size without the lock. Any reserve result
     * other than ACCEPTED is returned as it is; only a successful reservation goes on to enqueue.
     */
    fun publish(submission: InsightsReportSubmission): LintQueueStatus = when {
        isNotAccepting() -> LintQueueStatus.UNAVAILABLE
        else -> when (val result = admitter.measureSize(submission, limits.capacityBytes)) {
            is MeasureResult.Measured -> reserve(result.byteCount).takeIf { it != LintQueueStatus.ACCEPTED } ?: enqueue(submission, result.byteCount)
            MeasureResult.CapacityExceeded -> LintQueueStatus.CAPACITY_EXCEEDED
            MeasureResult.SerializationFailure -> LintQueueStatus.UNAVAILABLE
        }
    }

    private fun reserve(bytes: Int): LintQueueStatus = lock.withLock {
        when {
            isNotAccepting() -> LintQueueStatus.UNAVAILABLE
            // Free space is capacity minus queued bytes minus reserved bytes. For example, with
            // capacity 1000, 600 queued and 300 reserved, a 150-byte submission is refused and a
            // 100-byte one is accepted.
            bytes > limits.capacityBytes - queuedBytes - reservedBytes -> LintQueueStatus.CAPACITY_EXCEEDED
            else -> {
                reservedBytes += bytes
                LintQueueStatus.ACCEPTED
            }
        }
    }

    /**
     * Serializes outside the lock, so slow encoding does not block the publisher. The finally
     * block returns the reservation on every path that did not enqueue, including the early return
     * on serialization failure and any thrown exception.
     */
    private fun enqueue(submission: InsightsReportSubmission, bytes: Int): LintQueueStatus {
        var enqueued = false
        return try {
            val payload = when (val result = admitter.serialize(submission, bytes)) {
                is EncodeResult.Encoded -> result.bytes
                EncodeResult.SerializationFailure -> return LintQueueStatus.UNAVAILABLE
            }

            lock.withLock {
                when {
                    // Acceptance is checked again because stop may have begun while serialization
                    // ran unlocked.
                    isNotAccepting() || Thread.currentThread().isInterrupted -> LintQueueStatus.UNAVAILABLE
                    else -> {
                        queue.addLast(QueuedBatch(submission.requestId, submission.specifications, submission.repoUrl, submission.buildId, payload))
                        // Moves the bytes from reserved to queued under the lock, so their sum
                        // stays unchanged and capacity is never briefly understated.
                        reservedBytes -= bytes
                        queuedBytes += bytes
                        enqueued = true
                        LintLogger.info("insights", "insights.batch_queued", mapOf("requestId" to submission.requestId, "reportCount" to submission.specifications.size, "outcome" to "success"))
                        stateChanged.signalAll()
                        LintQueueStatus.ACCEPTED
                    }
                }
            }
        } finally {
            if (!enqueued) release(bytes)
        }
    }

    private fun release(bytes: Int): Unit = lock.withLock { reservedBytes -= bytes }

    val isAtCapacity: Boolean
        get() = lock.withLock { reachesCapacity() }

    /**
     * Compares against admissionBytes rather than capacityBytes, so the at-capacity signal can
     * trip before hard admission in reserve refuses a submission.
     */
    private fun reachesCapacity(): Boolean = queuedBytes + reservedBytes >= limits.admissionBytes

    fun snapshot(): InsightsQueueSnapshot = lock.withLock {
        // Permanently rejected batches stay in rejectedReports and appear in every snapshot.
        // Queued and rejected entries are then grouped by requestId, and the repo URL and build ID
        // are taken from each group's first entry.
        val reports = queue.map { it.toPendingReport() } + rejectedReports
        val requests = reports
            .groupBy { it.requestId }
            .map { (requestId, entries) -> InsightsRequestStatus(requestId, entries.first().repoUrl, entries.first().buildId, entries.flatMap { it.specifications }) }
        // A blocked batch anywhere in the queue outranks retrying ones when the health label is
        // chosen.
        val health = when {
            queue.any { it.state == ReportDeliveryState.BLOCKED } -> "blocked"
            queue.any { it.state == ReportDeliveryState.RETRYING } -> "retrying"
            else -> "healthy"
        }
        InsightsQueueSnapshot(health, lastDeliveredAt, deliveredReports, deliveredBatches, requests, reachesCapacity(), limits.capacityBytes, queuedBytes + reservedBytes, limits.capacityThresholdPercent)
    }

    val pendingBytes: Long
        get() = lock.withLock { queuedBytes }

    fun awaitEmpty(timeout: Duration): Boolean {
        var remaining = timeout.nanos
        lock.withLock {
            while (queue.isNotEmpty() && remaining > 0) {
                // awaitNanos returns the time still left, so spurious wakeups do not extend the
                // total wait beyond the timeout.
                remaining = stateChanged.awaitNanos(remaining)
            }
            return queue.isEmpty()
        }
    }

    @Synchronized
    fun shutdown(timeout: Duration = Defaults.shutdownTimeout) = stop(timeout, drainPending = true)

    @Synchronized
    fun abandon(timeout: Duration) = stop(timeout, drainPending = false)

    @Synchronized
    fun close() = shutdown()

    private fun stop(timeout: Duration, drainPending: Boolean) {
        if (stopped) return
        val deadline = System.nanoTime() + timeout.nanos
        lock.withLock {
            draining = drainPending
            deadlineNanos = deadline
            stateChanged.signalAll()
        }
        (deadline - System.nanoTime()).takeIf { it > 0 }?.let { TimeUnit.NANOSECONDS.timedJoin(publisherThread, it) }
        if (publisherThread.isAlive) {
            publisherThread.interrupt()
            publisherThread.join(Defaults.joinTimeoutMillis)
        }
        val unpublishedReports = lock.withLock {
            // Setting stopped here makes isNotAccepting refuse all later submissions even without
            // a deadline. Whatever remains queued is listed in the log as unpublished.
            stopped = true
            queue.flatMap { batch ->
                batch.specifications.map { spec ->
                    mapOf("requestId" to batch.requestId, "specId" to spec.specId)
                }
            }
        }
        LintLogger.info(
            "insights",
            "insights.shutdown_completed",
            mapOf(
                "outcome" to if (!publisherThread.isAlive && unpublishedReports.isEmpty()) "drained" else "timed_out",
                "reportCount" to unpublishedReports.size,
                "unpublishedReports" to unpublishedReports
            )
        )
    }

    /**
     * Network calls and readiness checks run outside the lock, so publishers are never blocked by
     * I/O. A null step ends the loop. An interrupt also ends it, and the interrupt flag is
     * restored.
     */
    private fun publishLoop() {
        try {
            while (true) {
                when (val step = nextStep() ?: return) {
                    is PublishStep.Send -> handleResult(step.batch, deliver(step.batch))
                    is PublishStep.CheckReadiness -> {
                        throwIfInterrupted()
                        handleReadiness(step.batch, readinessCheck(license))
                    }
                }
            }
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    private sealed interface PublishStep {
        data class Send(val batch: QueuedBatch) : PublishStep
        data class CheckReadiness(val batch: QueuedBatch) : PublishStep
    }

    /**
     * Blocks under the lock until the head batch is due, then decides whether to send it or to
     * check readiness. It returns null once the deadline passes, or when draining leaves the queue
     * empty.
     */
    private fun nextStep(): PublishStep? = lock.withLock {
        while (true) {
            val now = System.nanoTime()
            val remainingUntilDeadline = deadlineNanos?.minus(now)
            if (remainingUntilDeadline != null && remainingUntilDeadline <= 0) return null

            val next = queue.firstOrNull()
            if (next == null) {
                when {
                    draining -> return null
                    remainingUntilDeadline == null -> stateChanged.await()
                    else -> stateChanged.awaitNanos(remainingUntilDeadline)
                }
                continue
            }

            val delay = next.nextAttemptNanos - now
            if (delay > 0) {
                // Sleeps until the head becomes due, but never past the shutdown deadline.
                stateChanged.awaitNanos(minOf(delay, remainingUntilDeadline ?: delay))
                continue
            }

            return if (next.state == ReportDeliveryState.BLOCKED) {
                LintLogger.info("insights", "insights.readiness_check_started", batchDetails(next, "started"))
                PublishStep.CheckReadiness(next)
            } else {
                // attemptCount counts every send over the batch's lifetime, while
                // retryCycleAttemptCount is reset whenever readiness recovers; only the second one
                // drives blocking.
                next.attemptCount++
                next.retryCycleAttemptCount++
                LintLogger.debug2("insights", "insights.report_attempted", batchDetails(next, "started"))
                PublishStep.Send(next)
            }
        }
        null
    }

    private fun throwIfInterrupted() {
        lock.withLock { if (Thread.currentThread().isInterrupted || isDeadlinePassed()) throw InterruptedException() }
    }

    private fun deliver(batch: QueuedBatch): DeliveryOutcome = try {
        // The interrupt and deadline check runs between deserializing and sending, so a stopping
        // publisher does not start a network call.
        client.send(admitter.deserialize(batch.payload).also { throwIfInterrupted() }, license)
    } catch (e: InterruptedException) {
        throw e
    } catch (e: Exception) {
        // Any non-interrupt exception counts as a retryable failure and keeps at most the first 20
        // stack frames for the debug log.
        DeliveryOutcome.RetryableFailure(exceptionType = e::class.java.name, stackTrace = e.stackTrace.take(20).map(StackTraceElement::toString))
    }

    private fun handleResult(batch: QueuedBatch, outcome: DeliveryOutcome) = lock.withLock {
        // Ignores the outcome unless the batch is still the queue head.
        if (queue.firstOrNull() !== batch) return@withLock
        when (outcome) {
            DeliveryOutcome.Delivered -> markDelivered(batch)
            is DeliveryOutcome.PermanentRejection -> markRejected(batch, outcome.statusCode)
            is DeliveryOutcome.RetryableFailure -> scheduleRetry(batch, outcome)
        }
        stateChanged.signalAll()
    }

    private fun handleReadiness(batch: QueuedBatch, readiness: InsightsReadiness) = lock.withLock {
        if (queue.firstOrNull() !== batch || batch.state != ReportDeliveryState.BLOCKED) return@withLock
        val now = System.nanoTime()
        // READY starts a fresh retry cycle with an immediate attempt; NOT_READY and UNAVAILABLE
        // both wait one poll interval before checking again.
        if (readiness == InsightsReadiness.READY) {
            batch.retryCycleAttemptCount = 0
            batch.state = ReportDeliveryState.RETRYING
            batch.nextAttemptNanos = now
        } else {
            batch.nextAttemptNanos = now + readinessPollInterval.nanos
        }
        val readinessOutcome = when (readiness) {
            InsightsReadiness.READY -> "ready"
            InsightsReadiness.NOT_READY -> "not_ready"
            InsightsReadiness.UNAVAILABLE -> "unavailable"
        }
        LintLogger.info("insights", "insights.readiness_check_completed", batchDetails(batch, readinessOutcome))
        stateChanged.signalAll()
    }

    private fun markDelivered(batch: QueuedBatch) {
        queue.removeFirst()
        queuedBytes -= batch.payload.size
        deliveredReports += batch.specifications.size
        deliveredBatches++
        lastDeliveredAt = clock.instant()
        LintLogger.info("insights", "insights.report_delivered", batchDetails(batch, "success"))
    }

    private fun markRejected(batch: QueuedBatch, statusCode: Int) {
        queue.removeFirst()
        queuedBytes -= batch.payload.size
        rejectedReports.add(
            batch.copy(state = ReportDeliveryState.REJECTED, lastFailureAt = clock.instant(), lastFailureReason = "Insights rejected the batch with HTTP $statusCode.").toPendingReport()
        )
        LintLogger.info("insights", "insights.report_rejected", batchDetails(batch, "failure") + ("status" to statusCode))
    }

    private fun scheduleRetry(batch: QueuedBatch, failure: DeliveryOutcome.RetryableFailure) {
        batch.state = ReportDeliveryState.RETRYING
        batch.lastFailureAt = clock.instant()
        batch.lastFailureReason = "Insights delivery failed; waiting for retry or readiness recovery."
        // Blocks once the cycle's attempts exceed maxRetries. With maxRetries 2, attempts one and
        // two back off and attempt three blocks the batch. A blocked batch is due at once, so the
        // next step is a readiness check rather than a send.
        val blocked = batch.retryCycleAttemptCount >= retryPolicy.maxRetries + 1
        val delay = backoffDelay(retryPolicy, batch.retryCycleAttemptCount)
        if (blocked) {
            batch.state = ReportDeliveryState.BLOCKED
            batch.nextAttemptNanos = System.nanoTime()
        } else {
            batch.nextAttemptNanos = System.nanoTime() + delay.nanos
        }
        val fields = buildMap {
            putAll(batchDetails(batch, if (blocked) "blocked" else "retrying"))
            if (blocked) put("readinessPollIntervalMs", readinessPollInterval.millis)
            else put("retryDelayMs", delay.millis)
            failure.statusCode?.let { put("status", it) }
        }
        LintLogger.info("insights", "insights.retry_scheduled", fields)
        if (failure.exceptionType != null) {
            LintLogger.debug2("insights", "insights.retry_scheduled", fields + ("exceptionType" to failure.exceptionType) + if (failure.stackTrace.isEmpty()) emptyMap() else mapOf("stackTrace" to failure.stackTrace))
        }
    }

    /**
     * Expands a batch into one status per specification, all sharing the batch's state, attempt
     * count and last failure.
     */
    private fun QueuedBatch.toPendingReport(): PendingReport = PendingReport(requestId, repoUrl, buildId, specifications.map {
        InsightsReportStatus(it.specId, state, attemptCount, lastFailureAt, lastFailureReason)
    })

    private fun batchDetails(batch: QueuedBatch, outcome: String): Map<String, Any?> = mapOf("requestId" to batch.requestId, "reportCount" to batch.specifications.size, "attempt" to batch.attemptCount, "outcome" to outcome)

    private fun isDeadlinePassed(): Boolean = deadlineNanos?.let { it - System.nanoTime() <= 0 } == true

    /**
     * Takes the lock itself; because the lock is reentrant, it is also safe to call from code that
     * already holds it.
     */
    private fun isNotAccepting(): Boolean = lock.withLock { draining || stopped || isDeadlinePassed() }

    /**
     * A mutable data class held by identity in the queue. Its var fields are changed only under
     * the lock by the publisher thread, and handleResult relies on reference equality with the
     * queue head.
     */
    private data class QueuedBatch(
        val requestId: String,
        val specifications: List<InsightsSpecificationSubmission>,
        val repoUrl: String,
        val buildId: String?,
        val payload: ByteArray,
        var attemptCount: Int = 0,
        var retryCycleAttemptCount: Int = 0,
        var state: ReportDeliveryState = ReportDeliveryState.PENDING,
        var lastFailureAt: Instant? = null,
        var lastFailureReason: String? = null,
        var nextAttemptNanos: Long = 0
    )
}

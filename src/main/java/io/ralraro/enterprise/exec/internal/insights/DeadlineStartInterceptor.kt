/*
 * Records each call's start time in its attributes and, unless the token is consumed, a deadline
 * timeoutMillis later. A consumed token sends the call into batch handling instead and ends the
 * pipeline.
 */
package io.ralraro.enterprise.exec.internal.insights

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext
import java.util.UUID
import java.util.concurrent.TimeUnit

internal class DeadlineStartInterceptor(
    private val token: RequestToken,
    private val timeoutMillis: Long,
) {
    suspend operator fun invoke(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        val startedAtNanos = System.nanoTime()
        context.context.attributes.put(LintRoutes.startedAtNanosKey, startedAtNanos)
        val requestId = context.context.resolveRequestId()

        // A consumed token hands the call to the batch flow and stops the pipeline without a deadline.
        if (token.isConsumed()) {
            val call = BatchAwareCall(context.call)
            // Falls back to a random UUID when no request id resolves.
            call.handleBatch(requestId ?: UUID.randomUUID().toString())
            context.finish()
            return
        }

        // For example, timeoutMillis 2000 sets the deadline 2,000,000,000 ns after the recorded
        // start.
        context.context.attributes.put(LintRoutes.deadlineNanosKey, startedAtNanos + TimeUnit.MILLISECONDS.toNanos(timeoutMillis))
    }
}

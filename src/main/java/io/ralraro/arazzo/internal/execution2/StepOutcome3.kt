/*
 * Tracks where one step stands: Running holds a future that will yield its StepOutcome2, while
 * every other state is Resolved and already carries that finished outcome.
 */
package io.ralraro.arazzo.internal.execution2

import java.util.concurrent.CompletableFuture

sealed interface StepOutcome3 {
    data class Running(val completion: CompletableFuture<StepOutcome2>) : StepOutcome3
    data class FailureReported(override val result: StepOutcome2) : Resolved
    data class Applied(override val result: StepOutcome2) : Resolved
    /**
     * Unlike the other resolved states, this one also keeps the index of the attempt to report
     * next.
     */
    data class Reporting(override val result: StepOutcome2, val nextAttemptIndex: Int) : Resolved
    data class Stored(override val result: StepOutcome2) : Resolved
    data class Complete(override val result: StepOutcome2) : Resolved

    // States that already carry a finished step outcome.
    sealed interface Resolved : StepOutcome3 {
        val result: StepOutcome2
    }
}

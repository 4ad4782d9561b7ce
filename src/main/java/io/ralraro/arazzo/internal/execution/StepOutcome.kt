/*
 * Lists what a step may lead to: a retry with action, delay, limit and optional target; continue;
 * a jump; or end.
 */
package io.ralraro.arazzo.internal.execution

import io.ralraro.arazzo.internal.workflow.Action

sealed interface StepOutcome {
    data class Retry(
        val action: Action,
        val retryAfter: Long,
        val retryLimit: Int,
        val target: LookupFailure?,
    ) : StepOutcome
    data object Continue : StepOutcome
    data class Goto(val target: LookupFailure) : StepOutcome
    data object End : StepOutcome
}

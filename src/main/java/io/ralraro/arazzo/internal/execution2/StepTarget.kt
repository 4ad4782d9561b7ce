/*
 * Marks a step target as either a selected index or an external workflow.
 */
package io.ralraro.arazzo.internal.execution2

import io.ralraro.arazzo.internal.workflow.Workflow

internal sealed interface StepTarget {
    data class Selected(val index: Int) : StepTarget

    data class External(val workflow: Workflow) : StepTarget
}

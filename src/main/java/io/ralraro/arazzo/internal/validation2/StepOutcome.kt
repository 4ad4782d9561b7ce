/*
 * Whether a step was skipped or completed with nested workflow validation.
 */
package io.ralraro.arazzo.internal.validation2

internal sealed interface StepOutcome {
    data object Skipped : StepOutcome

    data class Completed(val nested: NestedWorkflowValidation) : StepOutcome
}

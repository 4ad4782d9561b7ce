/*
 * Contract for validating a workflow step, given its bound inputs and the result of checking them.
 */
package io.ralraro.arazzo.internal.validation2

import io.ralraro.arazzo.internal.workflow.WorkflowStep

internal fun interface StepValidator {
    fun validate(step: WorkflowStep, inputs: WorkflowStepInputValidation): NestedWorkflowValidation
}

/*
 * Checks a finished step against the input assertion configured for its workflow. On a match, it
 * wraps the checked Result and a scenario description as a PendingInputAssertion. A failed lookup,
 * or an assertion without an expectation, yields null instead.
 */
package io.ralraro.arazzo.internal.execution2

import io.ralraro.arazzo.internal.execution.ArazzoStep
import io.ralraro.arazzo.internal.execution.ExecutionResult
import io.ralraro.arazzo.internal.execution.InputAssert
import io.ralraro.core.Result

class StepEvaluator(private val config: ArazzoStep) {
    fun evaluate(result: ExecutionResult): PendingInputAssertion? {
        val searchedInput = findStep(result) ?: return null
        val evaluated = evaluateOutput(searchedInput, result) ?: return null

        val message = searchedInput.describeForScenario(config.scenarioName)
        return PendingInputAssertion(
            executionResult = result,
            result = evaluated,
            description = message,
        )
    }

    private fun findStep(result: ExecutionResult): InputAssert? {
        val searchedInput = config.findInputAssert(workflowId = result.workflow.workflowId) ?: return null
        // Only an assertion with no call steps that names this exact step applies; any other gives
        // null.
        if (searchedInput.callSteps.isEmpty() && searchedInput.stepId == result.step.stepId) return searchedInput
        return null
    }

    private fun evaluateOutput(searchedInput: InputAssert, result: ExecutionResult): Result? {
        // Without an actionId, the expectation checks the step's own result.
        val actionID = searchedInput.actionId ?: return searchedInput.expectation?.verify(
            result = result.result,
            message = searchedInput.failureMessage
        )

        // With an actionId, the first action result of that name supplies the instruction to
        // check; if none matches, nothing is asserted.
        val actionResult = result.actionResults.find { actionResult ->
            actionResult.action.name == actionID
        } ?: return null

        return searchedInput.expectation?.verify(
            stepOutcome = actionResult.instruction,
            message = searchedInput.failureMessage
        )
    }
}

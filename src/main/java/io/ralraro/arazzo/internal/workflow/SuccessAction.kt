/*
 * Models a success action read from JSON, with optional step or workflow targets and criteria,
 * under the Action contract. Retrying is refused outright.
 */
package io.ralraro.arazzo.internal.workflow

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.internal.execution.StepOutcome
import io.ralraro.core.pattern.ContractException

data class SuccessAction(
    @field:JsonProperty("name")
    override val name: String,
    @field:JsonProperty("type")
    override val type: ActionType,
    @field:JsonProperty("stepId")
    override val stepId: String? = null,
    @field:JsonProperty("workflowId")
    override val workflowId: String? = null,
    @field:JsonProperty("criteria")
    override val criteria: List<SuccessCriterion> = emptyList()
) : Action {
    /**
     * Always throws a ContractException naming this action, so retry is never valid from a success
     * action.
     */
    override fun retry(workflow: Workflow, step: Step2): StepOutcome {
        throw ContractException("Retrying is not valid on SuccessAction", name)
    }
}

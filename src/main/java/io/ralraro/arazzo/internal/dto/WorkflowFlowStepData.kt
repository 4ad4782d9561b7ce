/*
 * Holds a step that refers to a workflow, with no extra fields beyond StepData. Jackson selects it
 * when "kind" is "workflow", and its stepData is narrowed to WorkflowStepObject.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeName
import io.ralraro.arazzo.internal.parser.models.step.WorkflowStepObject

@JsonTypeName(value = "workflow")
data class WorkflowFlowStepData(
    @field:JsonProperty("data")
    override val stepData: WorkflowStepObject,
    @field:JsonProperty("specificationFile")
    override val specificationFile: String,
    @field:JsonProperty("parent")
    override val parent: String? = null
) : StepData

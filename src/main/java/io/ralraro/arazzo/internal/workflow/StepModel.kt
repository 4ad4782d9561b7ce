/*
 * The step model shared by the workflow package: action and criteria kinds, success criteria,
 * failure actions, step parameters, the API-step base Step, and WorkflowStep, a step that calls
 * another workflow (locally or through an Arazzo source description).
 */
package io.ralraro.arazzo.internal.workflow

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.criteria.CriterionFactory
import io.ralraro.arazzo.internal.criteria.evaluation.CriteriaContext
import io.ralraro.arazzo.internal.criteria.evaluation.CriteriaInput
import io.ralraro.arazzo.internal.execution.ExecutionResult
import io.ralraro.arazzo.internal.execution.LookupFailure
import io.ralraro.arazzo.internal.execution.StepOutcome
import io.ralraro.arazzo.internal.execution.WorkflowDocument
import io.ralraro.arazzo.internal.parser.models.ArazzoResolvableValue
import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.parser.models.OutputValue
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.license.core.RalraroProtocol

enum class ActionType { @JsonProperty("goto") GOTO, @JsonProperty("end") END, @JsonProperty("retry") RETRY }

enum class CriteriaType { @JsonProperty("simple") SIMPLE, @JsonProperty("regex") REGEX, @JsonProperty("jsonpath") JSON_PATH, @JsonProperty("xpath") XPATH }

enum class ParameterLocation {
    @JsonProperty("path") PATH, @JsonProperty("query") QUERY, @JsonProperty("header") HEADER, @JsonProperty("cookie") COOKIE,
    @JsonProperty("metadata") METADATA, @JsonProperty("variable") VARIABLE, @JsonProperty("internal") INTERNAL
}

data class SuccessCriterion(
    @field:JsonProperty("condition") val condition: String,
    @field:JsonProperty("type") val type: CriteriaType = CriteriaType.SIMPLE,
    @field:JsonProperty("context") val context: String? = null,
) {
    val criteriaType: CriteriaType get() = type
    val expression: String get() = condition

    // The criterion holds when none of the named results it yields against the values is a failure.
    fun evaluate(parameters: Map<String, Any?>): Result = try {
        val results = CriterionFactory.create(this).evaluate(CriteriaInput(parameters), CriteriaContext())
        val failures = results.values.filterIsInstance<Result.Failure>()
        if (failures.isEmpty()) Result.Success() else Result.Failure("Criterion '$condition' not met", failures.first())
    } catch (e: ContractException) {
        e.failure()
    }
}

sealed interface Action {
    val name: String
    val type: ActionType
    val stepId: String?
    val workflowId: String?
    val criteria: List<SuccessCriterion>

    fun actionType(): ActionType = type

    fun retry(workflow: Workflow, step: Step2): StepOutcome

    // Where a goto or retry goes: the named step of this workflow, else the named workflow.
    fun target(): LookupFailure? =
        stepId?.let { LookupFailure.StepNotFound(it) } ?: workflowId?.let { LookupFailure.WorkflowNotFound(it) }

    // Null when the action's own criteria do not all hold against the map.
    fun execute(workflow: Workflow, step: Step2, map: Map<String, Any?>): StepOutcome? {
        if (criteria.any { !it.evaluate(map).isSuccess() }) return null
        return when (type) {
            ActionType.END -> StepOutcome.End
            ActionType.RETRY -> retry(workflow, step)
            ActionType.GOTO -> StepOutcome.Goto(target() ?: throw ContractException("Goto action needs a stepId or a workflowId", name))
        }
    }
}

data class OnFailureAction(
    @field:JsonProperty("name") override val name: String,
    @field:JsonProperty("type") override val type: ActionType,
    @field:JsonProperty("stepId") override val stepId: String? = null,
    @field:JsonProperty("workflowId") override val workflowId: String? = null,
    // Seconds to wait before a retry, as the Arazzo document gives it.
    @field:JsonProperty("retryAfter") val retryAfterSeconds: Double = 0.0,
    @field:JsonProperty("retryLimit") val retryCount: Int = 1,
    @field:JsonProperty("criteria") override val criteria: List<SuccessCriterion> = emptyList(),
) : Action {
    @get:JsonIgnore val retryAfter: Long get() = (retryAfterSeconds * 1000).toLong()
    @get:JsonIgnore val retryLimit: Int get() = retryCount

    // The limit carried is what is left; withAction on the step lowers it for the next attempt.
    override fun retry(workflow: Workflow, step: Step2): StepOutcome =
        StepOutcome.Retry(this, retryAfter, retryCount.coerceAtLeast(0), target())
}

data class Parameter2(
    @field:JsonProperty("name") val name: String,
    @field:JsonProperty("in") val location: ParameterLocation,
    @field:JsonProperty("value") val value: ArazzoResolvableValue = ArazzoResolvableValue.LiteralOrExpression(ArazzoValue.NullValue),
) {
    // The name the parameter has in its location, and the name together with the location.
    fun key(): String = name
    val uniqueKey: String get() = "${location.name.lowercase()}.$name"
}

typealias Parameter = Parameter2
typealias StepParameter = Parameter2

// A step that calls an operation of an API description.
sealed interface Step : Step2 {
    val apiData: ApiBuilder<*, *>
    val protocol: RalraroProtocol
    val resolver: Resolver
}

sealed interface StepTarget {
    val reference: WorkflowReference

    data class LocalWorkflow(override val reference: WorkflowReference) : StepTarget
    data class ExternalWorkflow(override val reference: WorkflowReference) : StepTarget
}

data class WorkflowStep(
    override val stepId: String,
    override val description: String? = null,
    override val parameters: List<Parameter2> = emptyList(),
    override val successCriteria: List<SuccessCriterion> = emptyList(),
    override val onSuccess: List<SuccessAction> = emptyList(),
    override val onFailure: List<OnFailureAction> = emptyList(),
    override val outputs: Map<String, OutputValue> = emptyMap(),
    override val dependsOn: List<String>? = emptyList(),
    override val timeout: Long? = null,
    val workflowId: String,
    val workflowTarget: StepTarget,
) : Step2 {
    override val isCompleted: Boolean get() = false

    val targetDetails: WorkflowReference get() = workflowTarget.reference

    override fun withActions(parameters: List<Parameter2>, onSuccess: List<SuccessAction>, onFailure: List<OnFailureAction>): WorkflowStep = copy(
        parameters = (this.parameters + parameters).distinctBy { it.uniqueKey },
        onSuccess = (this.onSuccess + onSuccess).distinctBy { it.name },
        onFailure = (this.onFailure + onFailure).distinctBy { it.name },
    )

    override fun withAction(action: Action): WorkflowStep = copy(onFailure = decrementFailureAction(stepId, onFailure, action))

    override fun withSource(name: String, source: String?): WorkflowStep = copy(dependsOn = resolveDependencies(name, source))

    // The engine runs the called workflow itself; a workflow step has no request of its own to send.
    override fun execute(workflow: Workflow, document: WorkflowDocument, settings: ArazzoSettings): ExecutionResult =
        throw ContractException("Workflow step $stepId is run through its target workflow ${targetDetails.workflowId}")
}

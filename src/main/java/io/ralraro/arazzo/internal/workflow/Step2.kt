/*
 * Defines the shared behaviour of a workflow step. Each variant supplies execute and the with*
 * copies, while the default methods here turn a populated WorkflowDocument into an
 * ExecutionResult. run merges the inputs and then the overrides into the document, checks every
 * success criterion against this workflow's map, and runs either the onSuccess or the onFailure
 * branch. Any throwable becomes a failure result through runFailure. storeOutputs resolves output
 * expressions into a fresh document that holds only this step's outputs. resolveDependencies turns
 * dependsOn entries into full step paths built by stepPath.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.external.RequestType
import io.ralraro.arazzo.external.ResponseType
import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.execution.CriteriaResult
import io.ralraro.arazzo.internal.execution.ExecutionResult
import io.ralraro.arazzo.internal.execution.WorkflowDocument
import io.ralraro.arazzo.internal.support.values.ValueLookup
import io.ralraro.arazzo.internal.parser.models.OutputValue
import io.ralraro.arazzo.internal.report.ActionExecutionResult
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.Result
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.Value

sealed interface Step2 {
    companion object StepReferences {
        /**
         * One lookup instance is shared by every step and used by storeOutput to resolve
         * expressions against a document.
         */
        private val matcher = ValueLookup()

        /**
         * Captures the workflow id and the step id. Each segment excludes dots, so
         * "$workflows.checkout.steps.pay" yields checkout and pay, while a dotted id fails to
         * match and falls to the plain-id branch.
         */
        private val workflowRefPattern = Regex("^\\\$workflows\\.([^.]+)\\.steps\\.([^.]+)$")
        /**
         * Captures the source, workflow and step ids. The pattern expects the workflow id directly
         * after the source name, so "$sourceDescriptions.pets.w.steps.s" yields pets, w and s.
         */
        private val sourceRefPattern = Regex("^\\\$sourceDescriptions\\.([^.]+)\\.([^.]+)\\.steps\\.([^.]+)$")
    }

    val description: String?
    val stepId: String
    val parameters: List<Parameter2>
    val successCriteria: List<SuccessCriterion>
    val onSuccess: List<SuccessAction>
    val onFailure: List<OnFailureAction>
    val outputs: Map<String, OutputValue>
    val timeout: Long?
    val dependsOn: List<String>?
    val isCompleted: Boolean
    fun withActions(parameters: List<Parameter2>, onSuccess: List<SuccessAction>, onFailure: List<OnFailureAction>): Step2
    fun execute(workflow: Workflow, document: WorkflowDocument, settings: ArazzoSettings = ArazzoSettings()): ExecutionResult
    fun withAction(action: Action): Step2

    /**
     * Each output expression is stripped and passed to lookup. A value that throws for any reason
     * is logged and stored as NullValue, so one unresolved output never aborts the step. The
     * result is a new document that holds only this step's outputs under name and stepId; it is
     * not merged with any caller document.
     */
    fun storeOutputs(name: String, lookup: (String) -> Value): WorkflowDocument {
        val storedOutputs = this.outputs.toExpressionMap().mapValues { (_, value) ->
            try {
                lookup(value.strip())
            } catch (e: Throwable) {
                consoleLog("Could not store step $stepId output, missing value: $value, defaulting to null")
                NullValue
            }
        }
        val jsonObjectValue = JSONObjectValue(storedOutputs)
        return WorkflowDocument().withStepOutputs(name, stepId, jsonObjectValue)
    }

    fun storeOutput(name: String, document: WorkflowDocument): WorkflowDocument {
        // Binds storeOutputs to the shared matcher, resolving against the raw content of the given
        // document.
        return storeOutputs(name) { matcher.lookup(document.root, it) }
    }

    fun run(workflow: Workflow, document: WorkflowDocument, overrides: WorkflowDocument, inputs: WorkflowDocument, requestType: RequestType?, duration: Long?, responseType: ResponseType?, responseDuration: Long?): ExecutionResult {
        try {
            // merged, which has no overrides, is the document recorded in the result. settings
            // also has the overrides applied and drives the criteria and actions.
            val merged = document.mergeWith(inputs)
            val settings = merged.mergeWith(overrides)
            val criteria = evaluateSuccessCriteria(workflow, settings)
            // all returns true on an empty list, so a step with no successCriteria always counts
            // as met.
            val criteriaMet = criteria.all { it.satisfied }
            val actions = collectActions(criteriaMet, workflow, settings)

            return buildResult(
                workflow,
                if (criteriaMet) Result.Success()
                else Result.Failure("Criteria not met").addStepCrumb(this),
                merged,
                requestType,
                duration,
                responseType,
                responseDuration,
                actions,
                criteria,
                settings
            )
        } catch (t: Throwable) {
            consoleLog(exceptionCauseMessage(t))
            // Reports against the original document, because the merge itself may be what threw,
            // so the failure actions also evaluate against it.
            return runFailure(
                workflow,
                Result.Failure(exceptionCauseMessage(t)),
                document,
                requestType,
                duration,
                responseType,
                responseDuration
            )
        }
    }

    fun runFailure(workflow: Workflow, failure: Result.Failure, document: WorkflowDocument, requestType: RequestType? = null, duration: Long? = null, responseType: ResponseType? = null, responseDuration: Long? = null, criteria: List<CriteriaResult> = emptyList(), settings: WorkflowDocument? = null): ExecutionResult {
        // When no settings are given, the failure actions evaluate against document itself.
        val actions = collectActions(false, workflow, settings ?: document)
        return buildResult(
            workflow,
            failure,
            document,
            requestType,
            duration,
            responseType,
            responseDuration,
            actions,
            criteria,
            settings
        )
    }

    fun buildResult(workflow: Workflow, result: Result, document: WorkflowDocument, requestType: RequestType? = null, duration: Long? = null, responseType: ResponseType? = null, responseDuration: Long? = null, actions: List<ActionExecutionResult> = emptyList(), criteria: List<CriteriaResult> = emptyList(), settings: WorkflowDocument? = null): ExecutionResult {
        // The settings slot falls back to document, so the result always carries a settings
        // document.
        return ExecutionResult(workflow, this, result, settings ?: document, document, requestType, responseType, duration, responseDuration, actionResults = actions, criteriaResults = criteria)
    }

    fun withSource(name: String, source: String? = null): Step2

    /**
     * With name "checkout" and stepId "pay", this returns "$workflows.checkout.steps.pay"; a
     * source switches the result to the sourceDescriptions form.
     */
    fun stepReference(name: String, source: String? = null): String {
        return stepPath(source, name, stepId)
    }

    /**
     * Maps each dependsOn entry in order, and a null dependsOn yields an empty list. In workflow
     * "main", both "$steps.login" and a bare "login" become "$workflows.main.steps.login", and a
     * workflow reference keeps the caller's source.
     */
    fun resolveDependencies(workflowId: String, source: String? = null): List<String> {
        return dependsOn.orEmpty().map { step ->
            when {
                step.startsWith("\$steps.") -> stepPath(source, workflowId, step.removePrefix("\$steps."))

                workflowRefPattern.matches(step) -> {
                    val match = workflowRefPattern.matchEntire(step)
                        ?: throw ContractException("Invalid workflow step reference: $step")
                    val referencedWorkflow = match.groupValues[1]
                    val referencedStep = match.groupValues[2]
                    stepPath(source, referencedWorkflow, referencedStep)
                }

                sourceRefPattern.matches(step) -> {
                    val match = sourceRefPattern.matchEntire(step)
                        ?: throw IllegalArgumentException("Invalid source step reference: $step")
                    val referencedSource = match.groupValues[1]
                    val referencedWorkflow = match.groupValues[2]
                    val referencedStep = match.groupValues[3]
                    // The source captured from the reference replaces the source argument.
                    stepPath(referencedSource, referencedWorkflow, referencedStep)
                }

                else -> stepPath(source, workflowId, step)
            }
        }
    }

    private fun evaluateSuccessCriteria(workflow: Workflow, document: WorkflowDocument): List<CriteriaResult> {
        val workflowMap = document.toWorkflowMap(workflow.workflowId)
        // Each criterion becomes a CriteriaResult whose satisfied flag is the success of its
        // evaluation against the workflow map.
        return successCriteria.executeSteps(this, workflowMap) { criterion, result ->
            CriteriaResult(criterion, result.isSuccess())
        }
    }

    private fun evaluateFailureActions(workflow: Workflow, map: Map<String, Any?>): List<ActionExecutionResult> {
        return onFailure.map { action ->
            val result = action.execute(workflow, this, map)
            // A null result means the action's own criteria did not apply, yet the entry is still
            // marked executed = true.
            if (result == null) consoleLog("Skipping failure action: ${action.name} because criteria not met")
            ActionExecutionResult(action, result, checked = true)
        }
    }

    private fun evaluateSuccessActions(workflow: Workflow, map: Map<String, Any?>): List<ActionExecutionResult> {
        return onSuccess.map { action ->
            val result = action.execute(workflow, this, map)
            // Like the failure branch, a skipped action is logged but still recorded as executed.
            if (result == null) consoleLog("Skipping success action: ${action.name} because criteria not met")
            ActionExecutionResult(action, result, checked = true)
        }
    }

    fun collectActions(success: Boolean, workflow: Workflow, document: WorkflowDocument): List<ActionExecutionResult> {
        val workflowMap = document.toWorkflowMap(workflow.workflowId)
        // Actions of the branch not taken are listed without being executed
        val (description, evaluation) = when (success) {
            // On success, the onFailure actions are only listed and the onSuccess actions are run;
            // the false branch mirrors this.
            true -> onFailure to evaluateSuccessActions(workflow, workflowMap)
            false -> onSuccess to evaluateFailureActions(workflow, workflowMap)
        }
        // Listed actions go through the single-argument ActionExecutionResult constructor and come
        // before the evaluated branch in the returned list.
        return description.map(::ActionExecutionResult) + evaluation
    }

    private fun stepPath(source: String?, workflowId: String, stepId: String): String {
        // Source "pets", workflow "w" and step "s" give
        // "$sourceDescriptions.pets.w.steps.s"; a null source drops the
        // sourceDescriptions prefix.
        return if (source == null) "\$workflows.$workflowId.steps.$stepId" else "\$sourceDescriptions.$source.$workflowId.steps.$stepId"
    }
}

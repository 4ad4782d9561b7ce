/*
 * Checks a JSON object of workflow inputs against an Arazzo spec in three stages. The stages are
 * the top-level workflow keys and their shape, then scenario names resolved through chains of
 * workflow-call steps, then each scenario's values matched against its workflow's input schema.
 * validate() returns Failure at the first structural stage that fails. Only when both structural
 * stages pass does it wrap the inputs in WorkflowInputs and return Success, carrying the
 * schema-matching result. Parsed workflow objects serve the key checks, while the built
 * specification serves the step and schema checks.
 */
package io.ralraro.arazzo.internal.validation2

import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.config.SettingsLoader
import io.ralraro.arazzo.internal.execution.ArazzoStep
import io.ralraro.arazzo.internal.execution.WorkflowInputs
import io.ralraro.arazzo.internal.parser.models.WorkflowObject
import io.ralraro.arazzo.internal.workflow.ArazzoConverter
import io.ralraro.arazzo.internal.workflow.Step2
import io.ralraro.arazzo.internal.workflow.Workflow
import io.ralraro.arazzo.internal.workflow.WorkflowStep
import io.ralraro.core.Result
import io.ralraro.core.pattern.parsedJSON
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import java.io.File

class WorkflowInputValidator(
    private val spec: ArazzoConverter,
    private val inputs: JSONObjectValue
) {
    /**
     * Built from the parsed workflow objects and keyed by workflowId; with duplicate ids,
     * associateBy keeps the last workflow.
     */
    private val workflowsById: Map<String, WorkflowObject> =
        spec.arazzoObject.workflows.associateBy { it.workflowId }

    /**
     * Lazy, so the specification is only built once checkWorkflowKeys has passed and
     * checkAllWorkflows first reads it.
     */
    private val workflowsByName: Map<String, Workflow> by lazy {
        spec.buildSpecification().steps.associateBy { it.workflowId }
    }

    /**
     * Order matters: later stages read workflow values as scenario maps, which only holds once
     * checkWorkflowKeys has confirmed each one is a JSON object.
     */
    fun validate(): ValidationOutcome {
        val keysResult = checkWorkflowKeys()
        if (!keysResult.isSuccess()) return ValidationOutcome.Failure(keysResult)

        val workflowsResult = checkAllWorkflows()
        if (!workflowsResult.isSuccess()) return ValidationOutcome.Failure(workflowsResult)

        val workflowInputs = WorkflowInputs(inputs.jsonObject)
        return ValidationOutcome.Success(workflowInputs, checkAllScenarios(workflowInputs))
    }

    private fun checkWorkflowKeys(): Result =
        Result.fromResults(inputs.jsonObject.map { (name, value) -> checkWorkflowEntry(name, value) })

    /**
     * A top-level "DEFAULT" entry only has to be a JSON object; its contents are never checked as
     * scenarios here.
     */
    private fun checkWorkflowEntry(name: String, value: Any?): Result {
        if (name != "DEFAULT" && name !in workflowsById)
            return Result.Failure("Unknown workflow '$name'.")
                .breadCrumb(name).breadCrumb(INPUT_CRUMB)

        if (value !is JSONObjectValue)
            return Result.Failure("Workflow '$name' must be a JSON object.")
                .breadCrumb(name).breadCrumb(INPUT_CRUMB)

        if (name == "DEFAULT")
            return Result.Success()

        // The failure-message key is dropped so that it is judged neither as a scenario nor as a
        // misplaced input.
        val workflowScenarios = value.withoutFailureMessage()
        if (isMissingDefaultScenario(workflowsById.getValue(name), workflowScenarios))
            return Result.Failure("""
                |Missing scenario 'DEFAULT' under workflow '$name', Did you mean to define inputs under 'DEFAULT' scenario?
                |Expected format:
                |{
                |  "<workflowId>": {
                |    "DEFAULT": { // Default scenario
                |       // inputs here
                |    },
                |    "<scenarioId>": { // Additional optional scenarios 
                |       // inputs here, will be merged with 'DEFAULT' scenario inputs
                |    }
                |  }
                |}
                """.trimMargin())
                .breadCrumb(name).breadCrumb(INPUT_CRUMB)

        // Collects failures only for scenario values that are not objects; object-valued scenarios
        // contribute nothing.
        return Result.fromResults(workflowScenarios.mapNotNull { (scenarioName, scenarioValue) ->
            if (scenarioValue is JSONObjectValue) null
            else Result.Failure("Scenario '$scenarioName' in '$name' must be a JSON object.")
                .breadCrumb(scenarioName).breadCrumb(name).breadCrumb(INPUT_CRUMB)
        })
    }

    private fun checkAllWorkflows(): Result =
        Result.fromResults(inputs.jsonObject.flatMap { (name, value) ->
            if (name == "DEFAULT") emptyList()
            else checkWorkflowScenarios(name, value)
        })

    private fun checkWorkflowScenarios(name: String, value: Any?): List<Result> {
        // Names absent from the built specification are skipped, since unknown names were already
        // rejected by checkWorkflowKeys.
        val workflow = workflowsByName[name] ?: return emptyList()
        val scenarios = (value as? JSONObjectValue)?.jsonObject.orEmpty()
        return scenarios.mapNotNull { (scenarioName, _) ->
            if (scenarioName == "DEFAULT" || scenarioName == FAILURE_MESSAGE_KEY) null
            else checkScenario(workflow, scenarioName)
                .breadCrumb(scenarioName).breadCrumb(name).breadCrumb(INPUT_CRUMB)
        }
    }

    // Follows the scenario name's chain of workflow-call steps down to the target step and checks its action id.
    private fun checkScenario(workflow: Workflow, scenarioName: String): Result {
        // A scenario name that ArazzoStep cannot parse becomes a Failure carrying the parser's
        // message.
        val qualifier = runCatching { ArazzoStep.parseScenarioName(scenarioName) }
            .getOrElse { return Result.Failure(it.message ?: "Invalid scenario name '$scenarioName'.") }

        val callChain = qualifier.callSteps
        var current = workflow

        // With call steps [a, b], step a must be a WorkflowStep in the starting workflow, and b is
        // then looked up inside the workflow that a calls.
        for (callStepId in callChain) {
            val callStep = current.steps.firstOrNull { it.stepId == callStepId }
                ?: return Result.Failure("Unknown workflow-call step '$callStepId' in workflow '${current.workflowId}'.")

            if (callStep !is WorkflowStep)
                return Result.Failure("Step '$callStepId' in workflow '${current.workflowId}' does not call a workflow.")

            // Resolving the called workflow may throw; that turns into a Failure naming the call
            // step rather than escaping.
            current = runCatching { callStep.targetDetails.workflow }
                .getOrElse { return Result.Failure("Could not resolve workflow call step '$callStepId': ${it.message}") }
        }

        val step = current.steps.firstOrNull { it.stepId == qualifier.stepId }
            ?: return Result.Failure(
                if (callChain.isEmpty()) "Unknown step id '${qualifier.stepId}'."
                else "Unknown step id '${qualifier.stepId}' in workflow '${current.workflowId}'."
            )

        // Without an action id the step alone is enough, and any named action must appear among
        // the step's success or failure actions.
        if (qualifier.actionId != null && qualifier.actionId !in collectActionIds(step))
            return Result.Failure("Unknown action id '${qualifier.actionId}' in step '${qualifier.stepId}'.")

        return Result.Success()
    }

    private fun collectActionIds(step: Step2): Set<String> =
        (step.onSuccess + step.onFailure).map { it.name }.toSet()

    // Inputs written directly under the workflow, without a 'DEFAULT' scenario, show up as input property
    // names or as values that are not scenario objects.
    private fun isMissingDefaultScenario(workflow: WorkflowObject, workflowScenarios: Map<String, Any?>): Boolean {
        // A present, non-null "DEFAULT" scenario settles it; the remaining tests only run when it
        // is absent.
        if (workflowScenarios["DEFAULT"] != null) return false

        // For example, a key "userId" that matches an input property of the workflow means inputs
        // were written without a scenario wrapper.
        val hasKeyOverlappingWithInputProperties = workflowScenarios.keys.any { it in inputPropertyNames(workflow) }
        if (hasKeyOverlappingWithInputProperties) return true

        // Any non-object value, such as "userId": 5, also signals inputs placed directly under the
        // workflow.
        if (workflowScenarios.values.any { it !is JSONObjectValue }) return true
        return false
    }

    private fun inputPropertyNames(workflow: WorkflowObject): Set<String> =
        workflow.inputs?.properties?.keys?.map(::withoutOptionality)?.toSet().orEmpty()

    /**
     * Covers every workflow in the built specification, not only those named in the inputs,
     * matching each scenario context that WorkflowInputs yields for it.
     */
    private fun checkAllScenarios(workflowInputs: WorkflowInputs): Result =
        Result.fromResults(spec.buildSpecification().steps.map { workflow ->
            Result.fromResults(
                workflowInputs.contextsFor(workflow.workflowId)
                    .map { matchScenario(workflow, it) }
                    .toList()
            )
        })

    /**
     * The resulting breadcrumb path reads INPUT, workflowId, then scenario step name.
     */
    private fun matchScenario(workflow: Workflow, scenario: ArazzoStep): Result =
        workflow.inputs.matches(JSONObjectValue(scenario.valuesFor(workflow.workflowId)), workflow.resolver)
            .breadCrumb(scenario.name).breadCrumb(workflow.workflowId).breadCrumb(INPUT_CRUMB)

    private fun JSONObjectValue.withoutFailureMessage(): Map<String, Value> =
        jsonObject.filterKeys { it != FAILURE_MESSAGE_KEY }

    companion object {
        private const val INPUT_CRUMB = "INPUT"
        /**
         * Reserved key inside a workflow's entry that is never treated as a scenario.
         */
        private const val FAILURE_MESSAGE_KEY = "\$failureMessage"

        /**
         * Checks run in order: the file exists, then its text parses as JSON, then the top level
         * is an object; each failure is crumbed under INPUT.
         */
        fun fromFile(spec: ArazzoConverter, file: File): ValidationOutcome {
            if (!file.exists())
                return ValidationOutcome.Failure(Result.Failure("Input file not found at ${file.absolutePath}").breadCrumb(INPUT_CRUMB))
            val json = runCatching { parsedJSON(file.readText()) }
                .getOrElse { return ValidationOutcome.Failure(Result.Failure(it.message ?: "Invalid input file").breadCrumb(INPUT_CRUMB)) }
            if (json !is JSONObjectValue)
                return ValidationOutcome.Failure(Result.Failure("Input file must be a JSON object.").breadCrumb(INPUT_CRUMB))
            return WorkflowInputValidator(spec, json).validate()
        }

        fun fromJson(spec: ArazzoConverter, inputs: JSONObjectValue): ValidationOutcome =
            WorkflowInputValidator(spec, inputs).validate()

        /**
         * Loads and converts the Arazzo file with the given settings, then returns only the
         * combined result of validation.
         */
        fun validate(
            arazzoFile: File,
            inputs: JSONObjectValue,
            arazzoSettings: ArazzoSettings,
            settingsLoader: SettingsLoader
        ): Result =
            fromJson(ArazzoConverter.loadFromFile(arazzoFile, arazzoSettings, settingsLoader), inputs).validationResult
    }
}

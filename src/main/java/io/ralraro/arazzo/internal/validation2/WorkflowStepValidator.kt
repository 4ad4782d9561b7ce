/*
 * Validates a step whose target is another workflow, in two phases. prepare checks the step's
 * parameters against the target's declared inputs, runs the nested validator only when they match,
 * and derives patterns for the step's outputs. It then hands back a PreparedStepValidator that
 * replays those results. Until then, every other executor method on this class throws, so callers
 * must use the executor returned by prepare. Success and action criteria are checked by resolving
 * each key they reference in the context built during preparation.
 */
package io.ralraro.arazzo.internal.validation2

import io.ralraro.arazzo.internal.criterion.CriterionResult
import io.ralraro.arazzo.internal.criterion.parser.ExpressionParser
import io.ralraro.arazzo.internal.workflow.Action
import io.ralraro.arazzo.internal.workflow.CriteriaType
import io.ralraro.arazzo.internal.workflow.StepTarget
import io.ralraro.arazzo.internal.workflow.SuccessCriterion
import io.ralraro.arazzo.internal.workflow.WorkflowStep
import io.ralraro.arazzo.internal.workflow.toExpressionMap
import io.ralraro.arazzo.internal.util.validateEach
import io.ralraro.core.Result
import io.ralraro.core.pattern.AnyValuePattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.toFailure
import io.ralraro.core.value.JSONObjectValue

internal class WorkflowStepValidator(private val workflow: WorkflowStep, private val validator: StepValidator) : StepExecutor {
    override val runtime: WorkflowStep
        get() = workflow

    /**
     * Order matters: the input outcome decides the output placeholder, the placeholder shapes the
     * caller context, and that context feeds output preparation. For a local target the
     * placeholder is also registered under workflows.<id>.outputs, so expressions naming the
     * target workflow resolve.
     */
    override fun toReturnValue(context: EvaluationContext): ReturnValue<StepPreparation> {
        val inputValidation = resolveInputs(context)
        val inputOutcome = checkInputs(inputValidation)
        val placeholderOutputPattern = outputsPattern(inputOutcome)
        val stepContextWithPlaceholder = context.withPattern("outputs", placeholderOutputPattern)
        val callerContext = when (val t = workflow.workflowTarget) {
            is StepTarget.ExternalWorkflow -> stepContextWithPlaceholder
            is StepTarget.LocalWorkflow -> stepContextWithPlaceholder.withPattern("workflows.${t.reference.workflowId}.outputs", placeholderOutputPattern)
        }
        // Only an external target whose inputs passed, and whose nested validation returned an
        // evaluation context, gets an ExternalCall. Every other case resolves output expressions
        // against the caller context alone.
        val workflowCall = when (workflow.workflowTarget) {
            is StepTarget.LocalWorkflow -> WorkflowCall.Caller(callerContext)
            is StepTarget.ExternalWorkflow -> when (inputOutcome) {
                is StepOutcome.Skipped -> WorkflowCall.Caller(callerContext)
                is StepOutcome.Completed -> inputOutcome.nested.validatedContext?.let { WorkflowCall.ExternalCall(callerContext, it) } ?: WorkflowCall.Caller(callerContext)
            }
        }
        val outputResult = prepareOutputs(callerContext, workflowCall, context)
        // When inputs failed, the nested validator never ran, so there is no nested result to
        // report. The input failure reaches callers through parametersResult instead.
        val criteriaEnvironmentResult = when (inputOutcome) {
            is StepOutcome.Skipped -> Result.Success()
            is StepOutcome.Completed -> inputOutcome.nested.validationResult
        }
        val preparedStepValidator = PreparedStepValidator(
            workflow = workflow,
            parametersResult = inputValidation.validationResult,
            criteriaResult = outputResult.result,
            updatedContext = outputResult.updatedContext,
            contextForBreadcrumbs = outputResult.evaluationContext
        )
        return HasValue(StepPreparation(validator = preparedStepValidator, result = criteriaEnvironmentResult))
    }

    /**
     * Returning Nothing lets one throwing helper satisfy every return type, including
     * prepare's EvaluationContext.
     */
    override fun execute(context: EvaluationContext): Result = prepareBeforeValidation()

    override fun assertCondition(context: EvaluationContext): Result = prepareBeforeValidation()

    override fun matchResponse(context: EvaluationContext): Result = prepareBeforeValidation()

    override fun resolveOutputs(context: EvaluationContext): Result = prepareBeforeValidation()

    override fun evaluate(context: EvaluationContext): Result = prepareBeforeValidation()

    override fun verify(context: EvaluationContext): Result = prepareBeforeValidation()

    override fun compareResult(context: EvaluationContext): Result = prepareBeforeValidation()

    override fun prepare(context: EvaluationContext): EvaluationContext = prepareBeforeValidation()

    /**
     * Parameters are resolved through context.lookup and matched as a single JSON object against
     * the target's inputsPattern and resolver. Any exception, from resolution or matching, becomes
     * a failure paired with an empty parameter map.
     */
    private fun resolveInputs(context: EvaluationContext): WorkflowStepInputValidation = try {
        val target = workflow.targetDetails
        val parameters = target.workflow.let { targetInputs ->
            workflow.resolveParameters(context::lookup).let { resolvedParameters ->
                when {
                    // AnyValuePattern here means the target declares no inputs. So even one
                    // supplied parameter fails, while an empty map falls through to the match
                    // against AnyValuePattern.
                    resolvedParameters.isNotEmpty() && targetInputs.inputs == AnyValuePattern ->
                        Result.Failure("Workflow '${target.workflowId}' does not declare inputs")
                    else -> targetInputs.inputs.matches(JSONObjectValue(resolvedParameters), targetInputs.resolver)
                }.let { resolvedParameters to it }
            }
        }
        WorkflowStepInputValidation(parameters.first, parameters.second)
    } catch (error: Throwable) {
        WorkflowStepInputValidation(emptyMap(), error.toFailure())
    }

    /**
     * Skipping the nested validation on bad inputs keeps it from running with parameters that
     * already failed the target's contract.
     */
    private fun checkInputs(inputValidation: WorkflowStepInputValidation): StepOutcome = if (inputValidation.validationResult.isSuccess()) {
        StepOutcome.Completed(validator.validate(workflow, inputValidation))
    } else {
        StepOutcome.Skipped
    }

    /**
     * Builds one entry per output the target declares. For example, if the target declares a and b
     * and the nested context knows only outputs.a, the result is {a: that pattern, b:
     * AnyValuePattern}. Without a nested context, every output is AnyValuePattern.
     */
    private fun outputsPattern(inputOutcome: StepOutcome): JSONObjectPattern =
        (inputOutcome as? StepOutcome.Completed)?.nested?.validatedContext
            ?.let { nestedContext ->
                JSONObjectPattern(workflow.targetDetails.workflow.outputs.mapValues { (name, _) ->
                    nestedContext.outputPattern(name)
                })
            }
            ?: anyValuePattern()

    private fun anyValuePattern(): JSONObjectPattern =
        JSONObjectPattern(workflow.targetDetails.workflow.outputs.mapValues { AnyValuePattern })

    private fun EvaluationContext.outputPattern(name: String): Pattern = runCatching {
        resolvePattern("outputs.$name")
    }.getOrElse { AnyValuePattern }

    private fun prepareOutputs(
        callerContext: EvaluationContext,
        workflowCall: WorkflowCall,
        stepContextBeforeOutputs: EvaluationContext
    ): PreparedOutputs {
        // A parse failure returns at once, leaving both contexts unchanged and making the failure
        // the whole output result.
        val outputEntries = runCatching {
            workflow.outputs.toExpressionMap()
        }.getOrElse { error ->
            return PreparedOutputs(callerContext, stepContextBeforeOutputs, error.toFailure())
        }
        // Insertion order follows the step's output declarations, and only names whose pattern
        // resolved are stored.
        val criteriaPatterns = linkedMapOf<String, Pattern>()
        // Each output is resolved independently, so one bad expression yields a failure tagged
        // OUTPUTS.<name> without stopping the rest.
        val results = outputEntries.map { (name, expression) ->
            runCatching {
                criteriaPatterns[name] = workflowCall.resolvePattern(expression.strip())
            }.fold({ Result.Success() as Result }) { error ->
                error.toFailure().breadCrumb("OUTPUTS.$name")
            }
        }
        val preparationResult = Result.fromResults(results)
        return runCatching {
            // Each resolved pattern is registered under steps.<stepId>.outputs.<name> in both
            // contexts. The caller copy is later used to resolve criteria keys, and the step copy
            // is what prepare returns.
            val updatedCallerContext = criteriaPatterns.entries.fold(callerContext) { acc, (name, pattern) ->
                acc.withPattern("steps.${workflow.stepId}.outputs.$name", pattern)
            }
            val updatedStepContext = criteriaPatterns.entries.fold(stepContextBeforeOutputs) { acc, (name, pattern) ->
                acc.withPattern("steps.${workflow.stepId}.outputs.$name", pattern)
            }
            // If registering a pattern throws, both contexts revert to their pre-output state and
            // the error is merged with the per-output results.
            PreparedOutputs(updatedCallerContext, updatedStepContext, preparationResult)
        }.getOrElse { error ->
            PreparedOutputs(callerContext, stepContextBeforeOutputs, Result.fromResults(listOf(preparationResult, error.toFailure())))
        }
    }

    private fun prepareBeforeValidation(): Nothing = error("Workflow step validator must be prepared before validation")

    private data class PreparedOutputs(
        val evaluationContext: EvaluationContext,
        val updatedContext: EvaluationContext,
        val result: Result
    )

    // Validator handed out by prepare; reports the results gathered while preparing the step.
    private class PreparedStepValidator(
        private val workflow: WorkflowStep,
        private val parametersResult: Result,
        private val criteriaResult: Result,
        private val updatedContext: EvaluationContext,
        private val contextForBreadcrumbs: EvaluationContext
    ) : StepExecutor {
        override val runtime: WorkflowStep
            get() = workflow

        // Ignores its argument and always returns the step context prepared with this step's
        // output patterns.
        override fun prepare(context: EvaluationContext): EvaluationContext = updatedContext

        // Reports whether the parameters matched the target workflow's declared inputs.
        override fun execute(context: EvaluationContext): Result = parametersResult.breadCrumb("PARAMETERS")

        override fun assertCondition(context: EvaluationContext): Result =
            runCatching { validateCriteria(workflow.successCriteria) }
                .getOrElse { it.toFailure() }
                .breadCrumb("SUCCESS-CRITERIA")

        // matchResponse checks the onSuccess actions' criteria, and resolveOutputs below checks
        // the onFailure ones; each action's result is tagged with its name under ON-SUCCESS or
        // ON-FAILURE.
        override fun matchResponse(context: EvaluationContext): Result =
            validateActions(workflow.onSuccess, "ON-SUCCESS")

        override fun resolveOutputs(context: EvaluationContext): Result =
            validateActions(workflow.onFailure, "ON-FAILURE")

        override fun evaluate(context: EvaluationContext): Result = Result.Success()

        override fun verify(context: EvaluationContext): Result = Result.Success()

        // Carries the outcome of preparing the step's output expressions.
        override fun compareResult(context: EvaluationContext): Result = criteriaResult

        private fun validateActions(actions: List<Action>, breadCrumb: String): Result =
            Result.fromResults(
                actions.validateEach({ action, result -> result.breadCrumb("$breadCrumb.${action.name}") }) {
                    validateCriteria(it.criteria)
                }
            )

        // A criterion is checked only by resolving every key it references. A missing key or an
        // unparsable condition shows up as an exception from resolvePattern or criteriaKeys, which
        // validateEach turns into that criterion's failure.
        private fun validateCriteria(criteria: List<SuccessCriterion>): Result =
            Result.fromResults(criteria.validateEach { criterion ->
                criteriaKeys(criterion).forEach { key -> contextForBreadcrumbs.resolvePattern(key) }
                Result.Success()
            })

        // SIMPLE conditions are parsed and their expression keys collected, and all parse errors
        // are joined into one ContractException message.
        private fun criteriaKeys(criterion: SuccessCriterion): Set<String> = when (criterion.criteriaType) {
            CriteriaType.SIMPLE -> when (
                val expression = ExpressionParser.parse(criterion.condition)
            ) {
                is CriterionResult.Success -> StepOutputResolver.collectExpressionReferences(expression.value).map { it.raw }.toSet()
                is CriterionResult.Failure -> throw ContractException(expression.diagnostics
                    .joinToString(transform = { it.message }))
            }
            // REGEX and JSON_PATH criteria are checked only through their context expression, so a
            // missing context throws.
            CriteriaType.REGEX, CriteriaType.JSON_PATH -> setOf(criterion.context ?: throw ContractException("Missing criteria context"))
            // XPath criteria always fail.
            CriteriaType.XPATH -> throw ContractException("XPath criteria are unsupported")
        }
    }
}

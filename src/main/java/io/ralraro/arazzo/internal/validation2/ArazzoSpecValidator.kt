/*
 * Validates an Arazzo document in stages: dependency sources, then async steps, then the workflow
 * inputs file, and finally every workflow and its steps. The later stages run only after the
 * earlier ones succeed. Evaluation contexts are kept in a map keyed by input-set name. Each
 * workflow folds its steps over the context for every name and then writes its outputs back into
 * the map, so later workflows see earlier outputs. Nested workflow steps recurse through the same
 * path, carrying the set of workflows already on the call path. Results are merged and
 * breadcrumbed by scope so that a failure names its workflow, step or output.
 */
package io.ralraro.arazzo.internal.validation2

import io.ralraro.arazzo.internal.criteria.evaluation.CriteriaContext
import io.ralraro.arazzo.internal.execution.ArazzoStep
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.utils.mapAll
import io.ralraro.arazzo.internal.workflow.ArazzoConverter
import io.ralraro.arazzo.internal.workflow.AsyncStep
import io.ralraro.arazzo.internal.workflow.GraphQLStep
import io.ralraro.arazzo.internal.workflow.GrpcStep
import io.ralraro.arazzo.internal.workflow.HttpStep
import io.ralraro.arazzo.internal.workflow.Step2
import io.ralraro.arazzo.internal.workflow.Workflow
import io.ralraro.arazzo.internal.workflow.WorkflowReference
import io.ralraro.arazzo.internal.workflow.WorkflowResolver
import io.ralraro.arazzo.internal.workflow.WorkflowStep
import io.ralraro.arazzo.internal.workflow.toExpressionMap
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ReturnFailure
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.attempt
import io.ralraro.core.pattern.toFailure
import java.io.File
import kotlin.reflect.KFunction1

class ArazzoSpecValidator(private val document: ArazzoConverter, inputFile: File? = null) {
    /**
     * When no input file is given, a sibling named after the spec is used: "orders.arazzo.yaml"
     * has nameWithoutExtension "orders.arazzo", giving "orders.arazzo_input.json".
     */
    private val inputFile = inputFile ?: document.specFile.resolveSibling("${document.specFile.nameWithoutExtension}_input.json")
    /**
     * These three lazies form a chain: validationContext needs resolver, and resolver needs
     * documentModel; checkSources touches documentModel first, so a failure to build it is caught
     * there and becomes an exception result.
     */
    private val documentModel by lazy { documentModelOf() }
    private val resolver by lazy { resolverOf() }
    private val validationContext by lazy { createValidationContext() }

    fun validate(): Result {
        // A failed source or async-step check short-circuits validation and is returned alone;
        // only after both pass is the inputs file read.
        return when (val sourceResult = checkSources()) {
            is HasValue -> when (val inputsCheck = checkInputs()) {
                is HasValue -> when (val inputsResult = WorkflowInputValidator.fromFile(document, inputFile)) {
                    is ValidationOutcome.Failure -> inputsResult.validationResult
                    is ValidationOutcome.Success -> {
                        val inputsHandler = inputsResult.inputsHandler
                        // One ArazzoStep per input set found for the workflow ids; each name
                        // becomes a key in the context map.
                        val arazzoSteps = inputsHandler.contextsForWorkflows(documentModel.steps.map { it.workflowId }).toList()

                        // Every workflow's input schema is merged into one base context, so each
                        // input set starts with all of them under workflows.<id>.inputs.
                        val initialContexts = documentModel.steps.fold(validationContext) { acc, workflow -> acc.merge(createInputContext(workflow)) }
                        // All input sets share the same starting context; if two sets have the
                        // same name, associate keeps the last.
                        val contextPairs = arazzoSteps.associate { it.name to initialContexts }

                        // Workflows run in document order, each receiving the map returned by the
                        // previous one; an exception in one workflow stops the fold, and later
                        // workflows are not run.
                        val (_, rootResult) = documentModel.steps.foldResults("ARAZZO-SPEC", initial = contextPairs) { contexts, workflow ->
                            workflow.runWorkflow(contexts, arazzoSteps)
                        }

                        // Step-by-step checks run separately from the context fold, so they are
                        // reported even when no input set exists.
                        val stepsResult = validateSteps()
                        Result.fromResults(listOf(inputsResult.validationResult, stepsResult, rootResult))
                    }
                }
                is HasFailure, is HasException -> (inputsCheck as ReturnFailure).toFailure()
            }
            is HasFailure, is HasException -> (sourceResult as ReturnFailure).toFailure()
        }
    }

    private fun checkSources(): ReturnValue<Unit> {
        return runCatching { documentModel.dependencies }.mapCatching {
            validateSteps(it).toReturnValue(Unit)
        }.getOrElse { HasException(it) }
    }

    private fun checkInputs(): ReturnValue<Unit> {
        return runCatching {
            AsyncStepValidator(document, documentModel).validate()
        }.getOrElse { HasException(it) }
    }

    private fun validateSteps(): Result {
        val validator = DependencyValidator2(document, documentModel)
        val stepResults = documentModel.steps.flatMap { workflow ->
            listOf(validator.validateWorkflow(workflow)) + workflow.steps.map { step ->
                validator.validateStep(workflow, step)
            }
        }
        // With no workflows there is nothing to combine, so plain success is returned without a
        // breadcrumb.
        return if (stepResults.isEmpty()) Result.Success() else Result.fromResults(stepResults).breadCrumb("ARAZZO-SPEC")
    }

    /**
     * Step results come before output results; at the top level the call path is empty.
     */
    private fun Workflow.runWorkflow(inputs: Map<String, EvaluationContext>, steps: List<ArazzoStep>, deps: Set<WorkflowReference> = emptySet()): Pair<Map<String, EvaluationContext>, Result> {
        val stepItems = buildContexts(inputs, steps, deps)
        val (contextByName, contextResults) = runContexts(inputs, stepItems)
        val results = stepItems.map { it.result } + contextResults
        return contextByName to Result.fromResults(results)
    }

    private fun Workflow.buildContexts(inputs: Map<String, EvaluationContext>, steps: List<ArazzoStep>, deps: Set<WorkflowReference>): List<ValidatedWorkflowContext> {
        val dependencies = StepDependencies.of(this)
        // getValue throws for a name missing from the map, and the caller's foldResults turns that
        // into a failure.
        return steps.map { arazzoStep ->
            val baseCtx = inputs.getValue(arazzoStep.name).forWorkflow(workflowId, dependencies).withInputs(arazzoStep.inputs)
            // Steps run in order, each getting the context the previous step left; the breadcrumb
            // is, for example, "WORKFLOW.checkout.default".
            val (ctx, result) = this.steps.foldResults("WORKFLOW", "$workflowId.${arazzoStep.name}", baseCtx) { stepCtx, step -> step.runStep(stepCtx, this, deps) }
            ValidatedWorkflowContext(arazzoStep.name, ctx, result)
        }
    }

    private fun Workflow.runContexts(inputs: Map<String, EvaluationContext>, contextsWithResults: List<ValidatedWorkflowContext>): Pair<Map<String, EvaluationContext>, List<Result>> {
        // Each output context replaces its input-set entry in the map; names that produced no
        // validated context keep their earlier entry.
        val (contextByName, contextResults) = contextsWithResults.fold(inputs to emptyList<Result>()) { (contexts, results), (contextName, stepContext, _) ->
            val (ctx, result) = this.outputs.toExpressionMap().entries.toList().foldResults("WORKFLOW", "$workflowId.$contextName", stepContext) { outputCtx, output -> outputCtx.checkOutputs(output) }
            (contexts + (contextName to ctx)) to (results + result)
        }
        return contextByName to contextResults
    }

    private fun createInputContext(workflow: Workflow, resolver: Resolver = workflow.resolver): EvaluationContext {
        // The schema nests as { workflows: { <workflowId>: { inputs: <inputs> } } }, and
        // expressions resolve against it.
        return EvaluationContext(
            resolver = resolver,
            jsonObject = JSONObjectPattern(pattern = mapOf("workflows" to JSONObjectPattern(mapOf(
                workflow.workflowId to JSONObjectPattern(mapOf("inputs" to workflow.inputs))
            ))))
        )
    }

    private fun Step2.runStep(context: EvaluationContext, workflow: Workflow, deps: Set<WorkflowReference>): Pair<EvaluationContext, Result> {
        val stepRunner = createStepRunner(this, workflow, deps, context)
        // If evaluation throws, the step leaves the context unchanged and reports only the error
        // under STEP and its step id.
        val evaluation = runCatching { stepRunner.toReturnValue(context) }.getOrElse { error ->
            return context to error.toFailure().breadCrumb(stepId).breadCrumb("STEP")
        }
        return when (evaluation) {
            is HasValue -> {
                val stepExecutor = evaluation.value.validator
                val stepResult = evaluation.value.result
                // All seven checks run against the context as it was before the step, not the
                // prepared one.
                val checks = listOf<KFunction1<EvaluationContext, Result>>(
                    stepExecutor::evaluate,
                    stepExecutor::execute,
                    stepExecutor::verify,
                    stepExecutor::assertCondition,
                    stepExecutor::matchResponse,
                    stepExecutor::resolveOutputs,
                    stepExecutor::compareResult
                )
                val results = listOf(stepResult) + checks.mapAll { it(context) }
                val combinedResult = Result.fromResults(results).breadCrumb(stepId).breadCrumb("STEP")
                // prepare builds the context handed to the next step; if it throws, the next step
                // gets the incoming context and both the check results and the error are reported.
                runCatching {
                    val ctxAfterMatchers = stepExecutor.prepare(context)
                    ctxAfterMatchers to combinedResult
                }.getOrElse { error ->
                    val invalidResult = error.toFailure().breadCrumb(stepId).breadCrumb("STEP")
                    context to Result.fromResults(listOf(combinedResult, invalidResult))
                }
            }
            is ReturnFailure -> context to evaluation.toFailure().breadCrumb(stepId).breadCrumb("STEP")
        }
    }

    private fun WorkflowStep.runCallStep(inputs: WorkflowStepInputValidation, deps: Set<WorkflowReference>): NestedWorkflowValidation {
        // Nested workflows are only checked once their inputs are valid and they are not already on the call path
        if (!inputs.validationResult.isSuccess() || targetDetails in deps) {
            // A skipped call adds no failure of its own and leaves no context to carry forward.
            return NestedWorkflowValidation(null, Result.Success())
        }
        return runCatching {
            val workflow = targetDetails.workflow
            // The called workflow gets its own resolver and only its own inputs schema, not the
            // document's shared base context.
            val ctx = createInputContext(workflow, workflow.createResolver())
            // A single input set named "call" binds the step's resolved inputs under the target
            // workflow id.
            val callStep = ArazzoStep("call", mapOf(workflow.workflowId to inputs.boundInputs))
            // Adding the target to the call path makes the guard above skip any recursive call
            // back into it.
            val callDependencies = deps + targetDetails

            val (ctxByName, result) = workflow.runWorkflow(mapOf(callStep.name to ctx), listOf(callStep), callDependencies)
            // The "call" key is always in the returned map, because runWorkflow starts from a map
            // holding only that key.
            NestedWorkflowValidation(ctxByName.getValue(callStep.name), result.breadCrumb(workflowId))
        }.getOrElse { error ->
            NestedWorkflowValidation(null, error.toFailure().breadCrumb(workflowId))
        }
    }

    private fun createStepRunner(step: Step2, workflow: Workflow, deps: Set<WorkflowReference>, ctx: EvaluationContext): StepExecutor {
        // Criteria read values from the current step context through the adapter, so each step
        // sees the outputs of earlier steps.
        val criteriaContext = CriteriaContext(contextLookup = ValueLookupAdapter(ctx))
        return attempt(breadCrumb = "STEP.${step.stepId}") {
            when (step) {
                is AsyncStep -> OperationStepExecutor(step, criteriaContext)
                is HttpStep -> WorkflowStepExecutor(step, workflow.settings, workflow, criteriaContext)
                is GrpcStep -> GrpcStepValidator(step, criteriaContext)
                is GraphQLStep -> StepEvaluator(step, criteriaContext)
                is WorkflowStep -> WorkflowStepValidator(step) { workflowStep, inputs ->
                    workflowStep.runCallStep(inputs, deps)
                }
            }
        }
    }

    // Folds each item into the accumulated value; the first exception stops the fold and is reported as a failure
    private fun <T, U> List<T>.foldResults(
        scope: String = "",
        name: String = "",
        initial: U,
        operation: (U, T) -> Pair<U, Result>
    ): Pair<U, Result> {
        // For example, scope "WORKFLOW" with name "checkout.default" gives
        // "WORKFLOW.checkout.default"; a blank name leaves just the scope, such as "ARAZZO-SPEC".
        val breadCrumb = if (name.isBlank()) scope else "$scope.$name"
        // When an item throws, the fold returns the value from before that item and only the
        // error; results already collected are dropped.
        val (finalValue, results) = fold(initial to emptyList<Result>()) { (current, results), item ->
            val (next, result) = runCatching { operation(current, item) }.getOrElse { error ->
                return current to error.toFailure().breadCrumb(breadCrumb)
            }
            next to (results + result)
        }
        // An empty list yields the initial value and success with no breadcrumb.
        if (results.isEmpty()) {
            return finalValue to Result.Success()
        }
        val result = Result.fromResults(results)
        return if (breadCrumb.isBlank()) finalValue to result else finalValue to result.breadCrumb(breadCrumb)
    }

    private fun EvaluationContext.checkOutputs(output: Map.Entry<String, ArazzoExpression>): Pair<EvaluationContext, Result> {
        val (outputName, outputExpression) = output
        return runCatching {
            // The stripped expression is resolved against this context and stored as
            // outputs.<name>, so a later output in the same workflow can refer to an earlier one;
            // on error the context is unchanged and the failure is filed under OUTPUTS and the
            // output name.
            val stripped = outputExpression.strip()
            withPattern("outputs.$outputName", resolvePattern(stripped)) to Result.Success()
        }.getOrElse { error ->
            this to error.toFailure().breadCrumb(outputName).breadCrumb("OUTPUTS")
        }
    }

    private fun createValidationContext(): EvaluationContext {
        // The base context uses the document resolver with a copied mismatch-message formatter,
        // and all input contexts are merged onto it.
        return EvaluationContext(resolver = resolver.copy(mismatchMessages = MismatchMessageFormatter))
    }

    /**
     * Pairs an input-set name with the context after its last step and those steps' combined
     * result; runContexts reads only the name and context.
     */
    private data class ValidatedWorkflowContext(
        val contextName: String,
        val validationContext: EvaluationContext,
        val result: Result
    )

    private fun documentModelOf(): WorkflowResolver {
        /**
         * Runs once through the lazy documentModel, and every stage after the source check reuses
         * it.
         */
        return document.buildSpecification()
    }

    private fun resolverOf(): Resolver {
        // Built once, lazily, from the document model on the first use of the validation context.
        return documentModel.buildResolver()
    }
}

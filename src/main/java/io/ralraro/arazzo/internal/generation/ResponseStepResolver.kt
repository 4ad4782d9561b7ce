/*
 * The OutputResolver of a step that calls an operation (HTTP, AsyncAPI, gRPC). Its outputs are
 * the values of its response ($response.body, $response.header) or received message
 * ($message.payload, $message.header); what it asks for are the parameters and the request body
 * its operation declares and the step does not give yet. createStep writes the bindings into the
 * step: parameters from earlier outputs or workflow inputs, outputs later steps read, with an END
 * action where such a value may be missing.
 */
package io.ralraro.arazzo.internal.generation

import io.ralraro.arazzo.internal.matching.ResponseValue
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.ArazzoResolvableValue
import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.parser.models.OutputValue
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
import io.ralraro.arazzo.internal.parser.models.step.StepObjectAction
import io.ralraro.arazzo.internal.support.matching.HeaderMatcher
import io.ralraro.arazzo.internal.workflow.ActionType
import io.ralraro.arazzo.internal.workflow.AsyncStep
import io.ralraro.arazzo.internal.workflow.CriteriaType
import io.ralraro.arazzo.internal.workflow.GrpcStep
import io.ralraro.arazzo.internal.workflow.HttpStep
import io.ralraro.arazzo.internal.workflow.Parameter2
import io.ralraro.arazzo.internal.workflow.ParameterLocation
import io.ralraro.arazzo.internal.workflow.PatternWithResolver
import io.ralraro.arazzo.internal.workflow.Step2
import io.ralraro.arazzo.internal.workflow.SuccessAction
import io.ralraro.arazzo.internal.workflow.SuccessCriterion
import io.ralraro.arazzo.internal.workflow.Workflow
import io.ralraro.arazzo.internal.workflow.WorkflowReference
import io.ralraro.arazzo.internal.workflow.errorEnvelopePattern
import io.ralraro.arazzo.internal.workflow.grpcResponseBodyPattern
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.AdditionalProperties
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.breadCrumb
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.pattern.withoutPatternDelimiters

/**
 * Builds the step's output roots lazily by step kind, and both applyOutputs and
 * resolveWorkflowOutput read that one map. applyOutputs offers each root with a body to the
 * registry as an OutputSelection whose callback makes a NullCheck. applyInputs registers a row for
 * each parameter or body the operation needs and the step lacks. Those rows, once resolved, return
 * as bindings to createStep, which folds them into copies of the step. resolveWorkflowOutput finds
 * the root an expression starts from and resolves the rest of the path inside that root's pattern.
 */
internal class ResponseStepResolver(
    private val step: Step2,
    private val workflow: Workflow,
) : OutputResolver {
    override val stepId: String = step.stepId

    /**
     * The values the step yields, by the root their expressions start from ("response.body").
     */
    private val outputRoots: Map<String, PatternWithResolver> by lazy {
        // HTTP steps yield a body and headers, and gRPC steps a body and a status envelope. An
        // async step yields payload and headers only when it receives. Any other kind yields
        // nothing, so it offers no outputs and resolves only "$statusCode".
        when (step) {
            is HttpStep -> step.apiData.scenario(step).let { scenario ->
                mapOf(
                    "response.body" to PatternWithResolver(scenario.httpResponsePattern.body, scenario.resolver),
                    "response.header" to PatternWithResolver(headers(scenario.httpResponsePattern.headersPattern.pattern), scenario.resolver),
                )
            }
            is AsyncStep -> if (step.action != StepObjectAction.Receive) emptyMap() else step.apiData.toOperation(step).let { operation ->
                mapOf(
                    "message.payload" to PatternWithResolver(operation.payloadPattern, step.resolver),
                    "message.header" to PatternWithResolver(operation.headersPattern, step.resolver),
                )
            }
            is GrpcStep -> step.apiData.createClient(step).dh().let { response ->
                mapOf(
                    "response.body" to PatternWithResolver(grpcResponseBodyPattern(response, response.bf()), response.bf()),
                    "response.status" to PatternWithResolver(errorEnvelopePattern(), response.bf()),
                )
            }
            else -> emptyMap()
        }
    }

    /**
     * Every selection is named from this prefix; for step "login" it is "$steps.login.outputs".
     */
    override fun applyOutputs(registry: RequestRegistry): RequestRegistry {
        val prefix = "\$steps.$stepId.outputs"
        // Roots whose pattern is NoBodyPattern are dropped, so an operation without a response
        // body offers nothing under that root.
        val entries = outputRoots.filterValues { it.pattern != NoBodyPattern }.map { (root, output) ->
            OutputSelection(
                name = prefix,
                sourceName = root,
                pattern = output.pattern,
                resolver = output.resolver,
                // A named schema ("Pet") is the root later requests are matched by name against, so
                // a request "petId" finds the body's "id".
                key = output.pattern.typeAlias?.let(::withoutPatternDelimiters),
                result = { entry -> ArgumentBinding.NullCheck.create(stepId, root, output.pattern, entry) },
            )
        }
        // Roots are applied one at a time, each call receiving the registry the previous call
        // returned. Every call gets the step's declared output names and whether the step is
        // completed.
        return entries.fold(registry) { current, entry ->
            current.applyOutputSelections(stepId, step.isCompleted, prefix, listOf(entry), step.outputs.keys)
        }
    }

    /**
     * The operation's parameters the step does not give, and its request body when the step has
     * none, each asked for under its own name.
     */
    override fun applyInputs(registry: RequestRegistry): RequestRegistry {
        // Operation keys are compared with withoutOptionality applied, so a key carrying an
        // optionality marker still counts as given when the step names it.
        val given = step.parameters.map { it.name }.toSet()
        // Gives one row per missing parameter at each location, with the body row, if any, at the
        // end.
        val rows = requested().flatMap { (location, patterns) ->
            buildPatterns(patterns.filterKeys { withoutOptionality(it) !in given }, location)
        } + bodyRows()
        return registry.addSteps(stepId, rows)
    }

    /**
     * Path segments without a key are fixed text and ask for nothing. An async step that sends
     * asks for headers only when its headers pattern is a JSONObjectPattern. Receiving async
     * steps, gRPC steps and other kinds ask for nothing.
     */
    private fun requested(): Map<ParameterLocation, Map<String, Pattern>> = when (step) {
        is HttpStep -> step.apiData.scenario(step).httpRequestPattern.let { request ->
            mapOf(
                ParameterLocation.PATH to request.httpPathPattern?.pathSegmentPatterns.orEmpty()
                    .filter { it.key != null }.associate { it.key!! to it.pattern },
                ParameterLocation.QUERY to request.httpQueryParamPattern.queryPatterns,
                ParameterLocation.HEADER to request.headersPattern.pattern,
            )
        }
        is AsyncStep -> if (step.action == StepObjectAction.Receive) emptyMap() else
            (step.apiData.toOperation(step).headersPattern as? JSONObjectPattern)?.let { mapOf(ParameterLocation.HEADER to it.pattern) }.orEmpty()
        else -> emptyMap()
    }

    /**
     * Returns early with no row when the step already has a request body, when an async step
     * receives, or when the step is neither HTTP nor async.
     */
    private fun bodyRows(): List<ExampleRow> {
        val body: Pattern = when (step) {
            is HttpStep -> if (step.requestBody != null) return emptyList() else step.apiData.scenario(step).httpRequestPattern.body
            is AsyncStep -> if (step.requestBody != null || step.action == StepObjectAction.Receive) return emptyList() else step.apiData.toOperation(step).payloadPattern
            else -> return emptyList()
        }
        if (body == NoBodyPattern) return emptyList()
        // The resolved value is not written at once: it is wrapped in a StepTransform, and
        // createStep applies it later through withBody.
        return listOf(ExampleRow(REQUEST_BODY, body, REQUEST_BODY) { value ->
            Result.success(ArgumentBinding.StepTransform(stepId) { current -> withBody(current, value) })
        })
    }

    /**
     * For "$response.body#/id", path is "response.body#/id", the root is "response.body", and
     * "#/id" is resolved inside the body pattern.
     */
    override fun resolveWorkflowOutput(name: String, workflows: List<WorkflowReference>): ReturnValue<PatternWithResolver> {
        val result = runCatching {
            val path = name.removePrefix("$")
            // "statusCode" is answered before any root is looked up, as a number checked with the
            // workflow's resolver.
            if (path == "statusCode") return@runCatching PatternWithResolver(NumberPattern(), workflow.resolver)
            // A root matches only the whole path or a path continuing with "." or "#", so
            // "response.bodyX" matches no root. The first match in map order wins.
            val (root, output) = outputRoots.entries.firstOrNull { path == it.key || path.startsWith(it.key + ".") || path.startsWith(it.key + "#") }
                ?.toPair() ?: throw IllegalArgumentException("Step '$stepId' gives no value at $name")
            PatternWithResolver(matcher.resolvePattern(output.pattern, output.resolver, path.removePrefix(root)), output.resolver)
        }
        // Any failure, including a path under no root, comes back as HasException instead of being
        // thrown, and the breadcrumb "STEP.<id>" is added.
        val value: ReturnValue<PatternWithResolver> = result.fold(onSuccess = { HasValue(it) }, onFailure = { HasException(it) })
        return value.breadCrumb("STEP.$stepId")
    }

    /**
     * Bindings apply in list order, each to the step the previous one returned. A later
     * ParameterBinding with the same name and location replaces an earlier one, and a later
     * NullCheck with the same outputName overwrites it.
     */
    override fun createStep(bindings: List<ArgumentBinding>): Step2 = bindings.fold(step) { current, binding -> apply(current, binding) }

    /**
     * Nested bindings of a SubWorkflow are applied recursively in order. GraphQL arguments and
     * Unsupported bindings throw, which ends createStep.
     */
    private fun apply(current: Step2, binding: ArgumentBinding): Step2 = when (binding) {
        is ArgumentBinding.ParameterBinding -> withParameter(current, binding.name, binding.location, binding.value)
        is ArgumentBinding.NullCheck -> withOutput(current, binding)
        is ArgumentBinding.SubWorkflow -> binding.bindings.fold(current) { inner, nested -> apply(inner, nested) }
        is ArgumentBinding.StepTransform -> binding.transform(current)
        is GraphQLArgument -> throw IllegalArgumentException("A GraphQL argument binding cannot be applied to step '$stepId'")
        is ArgumentBinding.Unsupported -> throw IllegalArgumentException("Step '$stepId' cannot take this binding: ${binding.reason}")
    }

    private fun withParameter(current: Step2, name: String, location: ParameterLocation, value: ResponseValue): Step2 {
        val parameterName = withoutOptionality(name)
        // The name is stored with withoutOptionality applied, so it matches the names applyInputs
        // compared against.
        val parameter = Parameter2(parameterName, location, ArazzoResolvableValue.LiteralOrExpression(ArazzoValue.from(value.value)))
        val parameters = current.parameters.filterNot { it.name == parameterName && it.location == location } + parameter
        // The value's dependencies are appended to the step's and duplicates are removed, keeping
        // first-seen order.
        return copy(current, parameters = parameters, dependsOn = (current.dependsOn.orEmpty() + value.dependsOn).distinct())
    }

    /**
     * Only HTTP and async steps take a body; any other kind throws.
     */
    private fun withBody(current: Step2, value: ResponseValue): Step2 {
        val body = RequestBodyObject(payload = ArazzoValue.from(value.value))
        return when (current) {
            is HttpStep -> current.copy(requestBody = body, dependsOn = (current.dependsOn.orEmpty() + value.dependsOn).distinct())
            is AsyncStep -> current.copy(requestBody = body, dependsOn = (current.dependsOn.orEmpty() + value.dependsOn).distinct())
            else -> throw IllegalArgumentException("Step '$stepId' takes no request body")
        }
    }

    // Adds the output and, where the value may be missing, an END action unless the step checks it already.
    private fun withOutput(current: Step2, binding: ArgumentBinding.NullCheck): Step2 {
        // Outputs are updated first, so every return below carries the new output.
        val outputs = binding.updateOutputs(current.outputs)
        // No guard is added for a required value or for an empty pointer, where the whole root is
        // read.
        if (!binding.selector.isOptional || binding.selector.pointer.isEmpty()) return copy(current, outputs = outputs)
        val condition = "${ArazzoExpression(binding.expression).toJson()} == null"
        // The step counts as checking this already if the condition appears, ignoring whitespace,
        // in any onSuccess action's criteria or in its success criteria.
        if (OutputResolver.containsCondition(current.onSuccess.flatMap { it.criteria } + current.successCriteria, condition)) {
            return copy(current, outputs = outputs)
        }
        // The action is named from the pointer plus "IsMissing", and ends the workflow when the
        // value is null.
        val action = SuccessAction(
            name = OutputResolver.actionName(binding.selector.pointer, "IsMissing"),
            type = ActionType.END,
            criteria = listOf(SuccessCriterion(condition, type = CriteriaType.SIMPLE)),
        )
        return copy(current, outputs = outputs, onSuccess = current.onSuccess + action)
    }

    /**
     * Only HTTP, async and gRPC steps can be copied. Any other kind throws, so parameter and
     * output bindings fail on such steps.
     */
    private fun copy(
        current: Step2,
        parameters: List<Parameter2> = current.parameters,
        outputs: Map<String, OutputValue> = current.outputs,
        onSuccess: List<SuccessAction> = current.onSuccess,
        dependsOn: List<String>? = current.dependsOn,
    ): Step2 = when (current) {
        is HttpStep -> current.copy(parameters = parameters, outputs = outputs, onSuccess = onSuccess, dependsOn = dependsOn)
        is AsyncStep -> current.copy(parameters = parameters, outputs = outputs, onSuccess = onSuccess, dependsOn = dependsOn)
        is GrpcStep -> current.copy(parameters = parameters, outputs = outputs, onSuccess = onSuccess, dependsOn = dependsOn)
        else -> throw IllegalArgumentException("Step '$stepId' is not an operation step")
    }

    /**
     * Wraps the response header patterns in one object pattern with free-form additional
     * properties, so headers can be resolved as a single root.
     */
    private fun headers(pattern: Map<String, Pattern>): Pattern = JSONObjectPattern(pattern, additionalProperties = AdditionalProperties.FreeForm)

    companion object {
        // Serves as both the row name and the expression of the request body row.
        private const val REQUEST_BODY = "requestBody"
        // One matcher is shared by every instance and used only in resolveWorkflowOutput.
        private val matcher = HeaderMatcher()
    }
}

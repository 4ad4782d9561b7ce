/*
 * Checks a gRPC workflow step against its protobuf method schema. The service client and the
 * response pattern are created lazily on first use, then shared by every check. Each StepExecutor
 * hook returns a Result labelled with breadcrumbs such as PARAMETER or REQUEST_BODY.PAYLOAD.
 * prepare instead records each output's resolved response pattern in the context, so that later
 * steps can refer to it.
 */
package io.ralraro.arazzo.internal.validation2

import io.ralraro.arazzo.internal.criteria.evaluation.CriteriaContext
import io.ralraro.arazzo.internal.criteria.evaluation.request.PatternRequest
import io.ralraro.arazzo.internal.util.validateEach
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
import io.ralraro.arazzo.internal.parser.models.step.rpc.RpcRequestBody
import io.ralraro.arazzo.internal.support.matching.HeaderMatcher
import io.ralraro.arazzo.internal.schema.lookup.OptionalPathFinder
import io.ralraro.arazzo.internal.workflow.GrpcStep
import io.ralraro.arazzo.internal.workflow.ParameterLocation
import io.ralraro.arazzo.internal.workflow.Step2
import io.ralraro.arazzo.internal.workflow.SuccessCriterion
import io.ralraro.arazzo.internal.workflow.grpcResponsePattern
import io.ralraro.arazzo.internal.workflow.stripDollarPrefix
import io.ralraro.arazzo.internal.workflow.toCompositeCriteria
import io.ralraro.arazzo.internal.workflow.toExpressionMap
import io.ralraro.core.Result
import io.ralraro.core.Results
import io.ralraro.core.pattern.AdditionalProperties
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.toFailure

internal class GrpcStepValidator(
    val step: GrpcStep,
    private val config: CriteriaContext = CriteriaContext()
): StepExecutor {
    /**
     * Resolved on first access, so building a validator does not touch the step's API data until a
     * check runs.
     */
    private val service by lazy { step.apiData.createClient(step) }
    /**
     * Response pattern built from the method schema; compareResult, prepare and validateCriteria
     * all evaluate expressions against it together with the raw response pattern.
     */
    private val pattern by lazy { grpcResponsePattern(service.dh(), service.dh().bf()) }
    override val runtime: Step2 get() = step

    override fun execute(context: EvaluationContext): Result {
        return when {
            // A step without parameters passes, and any parameter fails, since gRPC steps accept
            // none of the parameter locations.
            step.parameters.isEmpty() -> Result.Success()
            else -> Result.fromResults(step.parameters.map { p ->
                when (p.location) {
                    // Each parameter fails under its own name, e.g. a query parameter id yields
                    // "Invalid parameter type 'query' for gRPC step" under id, then under
                    // PARAMETER.
                    ParameterLocation.METADATA -> Result.Failure("gRPC metadata parameters are not yet supported")
                    else -> Result.Failure("Invalid parameter type '${p.location.name.lowercase()}' for gRPC step")
                }.breadCrumb(p.name)
            }).breadCrumb("PARAMETER")
        }
    }

    override fun evaluate(context: EvaluationContext): Result {
        // gRPC steps have no security check here, so this always succeeds.
        return Result.Success()
    }

    override fun verify(context: EvaluationContext): Result {
        return when (val body = step.requestBody) {
            is RpcRequestBody.Stream -> Result.Failure("Streaming gRPC methods are not yet supported").breadCrumb("REQUEST_BODY")
            else -> {
                // The request message pattern decides whether a body is required: an empty object
                // pattern means the method takes no fields.
                val inputPayloadType = service.dh().requestPattern()
                when {
                    // A missing body passes only when the request message is empty; otherwise a
                    // payload is demanded.
                    body == null -> when {
                        inputPayloadType.isEmptyObjectPattern() -> Result.Success()
                        else -> Result.Failure("Expected request body payload").breadCrumb("REQUEST_BODY.PAYLOAD")
                    }
                    // A body supplied for an empty request message is rejected.
                    inputPayloadType.isEmptyObjectPattern() -> Result.Failure("Expected no request body").breadCrumb("REQUEST_BODY.PAYLOAD")
                    else -> {
                        // A single body whose payload is null is reported the same way as a
                        // missing body.
                        val bodyPayload = ((body as RpcRequestBody.Single).body as RequestBodyObject).payload ?: return Result.Failure("Expected request body payload").breadCrumb("REQUEST_BODY.PAYLOAD")
                        context.validatePayload(bodyPayload, inputPayloadType).breadCrumb("REQUEST_BODY.PAYLOAD")
                    }
                }
            }
        }
    }

    override fun assertCondition(context: EvaluationContext): Result {
        // Exceptions thrown while evaluating criteria become failures instead of escaping the
        // validation pass.
        return runCatching { validateCriteria(step.successCriteria, context) }.getOrElse { it.toFailure() }.breadCrumb("SUCCESS-CRITERIA")
    }

    // Outputs that later steps use and that are optional in the response must be guarded by a presence check
    override fun compareResult(context: EvaluationContext): Result {
        // Only outputs that later steps reference and whose expression maps to an optional
        // response path are checked; each is paired with that path prefixed by $, so a presence
        // check may name either the expression or the path.
        return context.referencedOutputs(step.stepId, step.outputs.keys).let { requiredOutputKeys ->
            step.outputs.toExpressionMap().entries.mapNotNull { (key, value) ->
                expressionMatcher.findOptionalPath(pattern, service.dh().bf(), value.expression)?.takeIf { key in requiredOutputKeys }?.let { value to "$${it}" }
            }
        }.let { outputs ->
            Result.fromResults(outputs.validateEach({ _, result -> result.breadCrumb("ON-SUCCESS") }, { (expression, validationPath) ->
                when {
                    // A null check in any onSuccess action, or in the step's successCriteria, is
                    // enough to accept the output.
                    step.onSuccess.any { it.criteria.anyNullCheck(expression.expression, validationPath) } -> Result.Success()
                    step.successCriteria.anyNullCheck(expression.expression, validationPath) -> Result.Success()
                    else -> Result.Failure("""
                        |Expected a presence check for '$expression' in onSuccess actions or successCriteria
                        |'$expression' is marked optional in the protobuf response, hence can be missing from the response
                    """.trimMargin())
                }
            }))
        }
    }

    override fun matchResponse(context: EvaluationContext): Result {
        // Each onSuccess action's criteria are validated against the response pattern, with
        // failures labelled by the action name.
        return step.onSuccess.validateEach({ action, result -> result.breadCrumb("ON-SUCCESS.${action.name}") }, { validateCriteria(it.criteria, context) }).let { Result.fromResults(it) }
    }

    override fun resolveOutputs(context: EvaluationContext): Result {
        // Works like matchResponse, but over the onFailure actions and their criteria.
        return step.onFailure.validateEach({ action, result -> result.breadCrumb("ON-FAILURE.${action.name}") }, { validateCriteria(it.criteria, context) }).let { Result.fromResults(it) }
    }

    override fun prepare(context: EvaluationContext): EvaluationContext {
        // Outputs are added one at a time to the accumulating context under
        // steps.<stepId>.outputs.<name>; for a step getUser with output id the key is
        // steps.getUser.outputs.id.
        return step.outputs.toExpressionMap().entries.fold(context) { acc, (name, outputExpression) ->
            runCatching {
                val resolvedPattern = patternMatcher.resolvePattern(pattern, service.dh().bf(), outputExpression.strip())
                acc.withPattern("steps.${step.stepId}.outputs.$name", resolvedPattern)
            }.getOrElse {
                // An unresolvable output aborts preparation with an exception rather than a
                // Result, labelled OUTPUTS.<name>.
                throw ContractException(
                    breadCrumb = "OUTPUTS.$name",
                    errorMessage = """
                        |Could not resolve output '$name' for step '${step.stepId}'.
                        |
                        |Expression: ${outputExpression.expression}
                        |Source: protobuf response
                        |
                        |Subsequent steps cannot use this output.
                        """.trimMargin(),
                    exceptionCause = it
                )
            }
        }
    }

    private fun validateCriteria(criteria: List<SuccessCriterion>, context: EvaluationContext): Result {
        val composite = criteria.toCompositeCriteria()
        // The response pattern is merged in, so validateValue can resolve response references
        // alongside what the context already holds.
        val contextWithResponse = context.merge(EvaluationContext(service.dh().bf(), pattern))
        val validationResult = composite.evaluate(PatternRequest(pattern, service.dh().bf()), this.config)
        // Evaluation yields keys with a leading $, which is stripped before each value is
        // validated; the results are then combined into one Result that keeps their causes.
        return Results(validationResult.map { (key, result) -> contextWithResponse.checkValue(key.stripDollarPrefix(), result) }).toResultIfAnyWithCauses()
    }

    companion object {
        /**
         * The matchers live in the companion, so all validators share one instance of each.
         */
        private val patternMatcher = HeaderMatcher()
        private val expressionMatcher = OptionalPathFinder()

        // An object pattern with no properties and no additional properties accepts only an empty message
        fun Pattern.isEmptyObjectPattern(): Boolean {
            // Any pattern other than JSONObjectPattern counts as non-empty, so verify then expects
            // a body.
            return when (this) {
                is JSONObjectPattern -> pattern.isEmpty() && additionalProperties == AdditionalProperties.NoAdditionalProperties
                else -> false
            }
        }
    }
}

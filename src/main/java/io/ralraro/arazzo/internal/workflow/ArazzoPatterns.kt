/*
 * Builds pattern trees that describe the JSON envelopes a workflow step sees: HTTP responses,
 * async messages, gRPC responses and GraphQL responses. It also resolves a workflow's declared
 * outputs into patterns. Each output expression points either at a workflow input or at a step
 * output, and a step output can carry a JSON-pointer fragment. Step outputs are resolved through a
 * caller-supplied callback. The per-output results are folded into one combined inputs/outputs
 * object pattern, with breadcrumbs added so that a failure names the workflow and output it came
 * from.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.internal.graphql.ArazzoGraphQLOperation
import io.ralraro.arazzo.internal.graphql.ArazzoGraphQLRootField
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.support.matching.HeaderMatcher
import io.ralraro.async.api.OperationDTO
import io.ralraro.core.HttpResponsePattern
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.AdditionalProperties
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.AnythingPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.breadCrumb
import io.ralraro.core.pattern.mapFold
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.value.NumberValue
import io.ralraro.graphql.internal.pattern.GraphqlResponsePattern
import io.ralraro.grpc.internal.response.GrpcResponse2
import java.math.BigDecimal

/**
 * A single module-level matcher is used for every `$inputs.` lookup here, and getInputResolver
 * returns this same instance.
 */
private val inputResolver = HeaderMatcher()
/**
 * Parses `$steps.<stepId>.outputs.<name>` with an optional `#` or `#/...` suffix. For example,
 * `$steps.login.outputs.token#/id` gives the groups `login`, `token` and `#/id`.
 */
private val outputRegex =
    "^\\\$steps\\.([^.]+)\\.outputs\\.([^#]+)(#/.*|#)?$".toRegex()

/**
 * Produces `{statusCode, response: {header, body}}`. The header object allows headers beyond those
 * declared, and the body is resolved one hop through the resolver. A status of 1000 accepts any
 * number, and every other status must match exactly.
 */
fun responseEnvelopePattern(
    response: HttpResponsePattern,
    resolver: Resolver
): JSONObjectPattern {
    return JSONObjectPattern(
        linkedMapOf(
            "statusCode" to if (response.status == 1000) NumberPattern()
            else ExactValuePattern(NumberValue(response.status)),
            "response" to JSONObjectPattern(
                linkedMapOf(
                    "header" to JSONObjectPattern(
                        response.headersPattern.pattern,
                        additionalProperties = AdditionalProperties.FreeForm
                    ),
                    "body" to resolvedHop(response.body, resolver)
                )
            )
        )
    )
}

/**
 * Async messages are wrapped as `{message: {header, payload}}`, with both parts resolved one hop.
 */
fun messageEnvelopePattern(
    operation: OperationDTO,
    resolver: Resolver
): JSONObjectPattern {
    return JSONObjectPattern(
        linkedMapOf(
            "message" to JSONObjectPattern(
                linkedMapOf(
                    "header" to resolvedHop(operation.headersPattern, resolver),
                    "payload" to resolvedHop(operation.payloadPattern, resolver)
                )
            )
        )
    )
}

fun grpcResponseBodyPattern(response: GrpcResponse2, resolver: Resolver): Pattern {
    return resolvedHop(response.bodyPattern(), resolver)
}

/**
 * The gRPC body sits beside a `status` object that must fit errorEnvelopePattern.
 */
fun grpcResponsePattern(response: GrpcResponse2, resolver: Resolver): Pattern {
    return JSONObjectPattern(linkedMapOf(
        "response" to JSONObjectPattern(linkedMapOf(
            "body" to grpcResponseBodyPattern(response, resolver),
            "status" to errorEnvelopePattern()
        ))
    ))
}

/**
 * Keys ending in `?` are optional, so only `code` is required, and it is bounded by 0 and 16.
 */
fun errorEnvelopePattern(): JSONObjectPattern {
    return JSONObjectPattern(linkedMapOf(
        "message?" to StringPattern(),
        "details?" to ListPattern(AnythingPattern),
        "code" to NumberPattern(minimum = BigDecimal.ZERO, maximum = BigDecimal("16"))
    ))
}

/**
 * The `data` object gets one key per root field. When withResolver is false, each field uses the
 * response's default pattern instead of one derived from the parsed document.
 */
fun graphqlResponsePattern(
    operation: ArazzoGraphQLOperation,
    withResolver: Boolean = true
): JSONObjectPattern {
    val dataPattern = JSONObjectPattern(
        operation.rootFields.associate { rootField: ArazzoGraphQLRootField ->
            val response = rootField.scenario.httpResponsePattern.body as? GraphqlResponsePattern
                ?: throw ContractException("Expected a GraphQL response pattern for root field '${rootField.fieldName}'")
            // The key is the alias when there is one, because that is the name the field takes in
            // the response data.
            rootField.aliasOrName to if (withResolver) {
                response.patternFor(rootField.field, operation.parsedDocument, operation.resolver3)
            } else {
                response.defaultPattern()
            }
        }
    )

    // `errors`, `extensions` and `data` are all optional, and `data` may also be null. The body
    // and each error entry accept extra keys, and `path` items may be strings or whole numbers.
    return JSONObjectPattern(linkedMapOf(
        "statusCode" to NumberPattern(),
        "response" to JSONObjectPattern(linkedMapOf(
            "body" to JSONObjectPattern(
                linkedMapOf(
                    "errors?" to ListPattern(
                        JSONObjectPattern(
                            linkedMapOf(
                                "message" to StringPattern(),
                                "extensions?" to JSONObjectPattern(additionalProperties = AdditionalProperties.FreeForm),
                                "path?" to ListPattern(
                                    AnyPattern(
                                        listOf(StringPattern(), NumberPattern(isDoubleFormat = false)),
                                        extensions = emptyMap()
                                    )
                                ),
                                "locations?" to ListPattern(
                                    JSONObjectPattern(
                                        linkedMapOf(
                                            "line" to NumberPattern(isDoubleFormat = false),
                                            "column" to NumberPattern(isDoubleFormat = false)
                                        )
                                    )
                                )
                            ),
                            additionalProperties = AdditionalProperties.FreeForm
                        )
                    ),
                    "extensions?" to JSONObjectPattern(additionalProperties = AdditionalProperties.FreeForm),
                    "data?" to AnyPattern(listOf(dataPattern, NullPattern), extensions = emptyMap())
                ),
                additionalProperties = AdditionalProperties.FreeForm
            ),
            "header" to JSONObjectPattern(additionalProperties = AdditionalProperties.FreeForm)
        ))
    ))
}

/**
 * Each output is resolved separately and tagged `OUTPUTS.<name>`. mapFold then combines them, and
 * the resulting ReturnValue carries the failure whenever an output fails. Only a full set of
 * outputs reaches buildWorkflowPatterns.
 */
fun resolveWorkflowOutputs(
    workflow: Workflow,
    resolve: (Step2, String) -> ReturnValue<PatternWithResolver>
): ReturnValue<WorkflowIOPattern> {
    return workflow.outputs.toExpressionMap().mapValues { (outputName, expression) ->
        resolveOutputExpression(workflow, expression, resolve).breadCrumb("OUTPUTS.$outputName")
    }.let(::mapFold).ifValue { outputs -> buildWorkflowPatterns(workflow, outputs) }
        .breadCrumb("WORKFLOW.${workflow.workflowId}")
}

private fun resolveOutputExpression(
    workflow: Workflow,
    expression: ArazzoExpression,
    resolve: (Step2, String) -> ReturnValue<PatternWithResolver>
): ReturnValue<PatternWithResolver> {
    // Input references are looked up directly in the workflow's input pattern and never go through
    // the resolve callback.
    if (expression.expression.startsWith("\$inputs.")) {
        val inputName = expression.expression.removePrefix("\$inputs.")
        // Exceptions thrown by the lookup, such as an unknown input name, become HasException
        // rather than escaping.
        return runCatching {
            PatternWithResolver(
                pattern = inputResolver.resolvePattern(workflow.inputs, workflow.resolver, inputName),
                resolver = workflow.resolver
            )
        }.fold(::HasValue, ::HasException)
    }

    // Any expression that is neither `$inputs.` nor the step-output form is reported as
    // unsupported.
    val match = outputRegex.matchEntire(expression.expression)
        ?: return HasFailure("Unsupported output expression: ${expression.expression}")
    val stepId = match.groupValues[1]
    val outputName = match.groupValues[2]
    // An unmatched optional group yields an empty string here, so withFragment then leaves the
    // expression unchanged.
    val fragment = match.groupValues[3]
    // Errors for a missing step or a missing output are tagged `STEP.<id>` and cast to the
    // caller's value type.
    val step = workflow.steps.find { it.stepId == stepId } ?: return HasFailure<PatternWithResolver>("Step '$stepId' not found").breadCrumb("STEP.$stepId").cast()
    val arazzoExpression = step.outputs[outputName]?.asArazzoExpression()
        ?: return HasFailure<PatternWithResolver>("Output '$outputName' not found").breadCrumb("STEP.$stepId").cast()
    // The callback receives the step's own output expression, extended by the requested fragment.
    return resolve(step, withFragment(arazzoExpression, fragment))
}

/**
 * Appends the fragment to the expression. `$response.body` plus `#/id` gives `$response.body#/id`.
 * When the expression already has a `#`, the fragment's leading `#` is dropped, so
 * `$response.body#/user` plus `#/id` gives `$response.body#/user/id`.
 */
private fun withFragment(
    expression: ArazzoExpression,
    fragment: String
): String {
    return if (expression.expression.contains('#')) {
        expression.expression + fragment.removePrefix("#")
    } else {
        expression.expression + fragment
    }
}

/**
 * The result pairs `{inputs, outputs}` with the workflow resolver and keeps the per-output map, so
 * each output's own resolver stays available.
 */
private fun buildWorkflowPatterns(
    workflow: Workflow,
    outputs: Map<String, PatternWithResolver>
): WorkflowIOPattern {
    val inputPattern = workflow.inputs
    val outputPattern = JSONObjectPattern(outputs.mapValues { (_, value) -> value.pattern })
    val resolver = workflow.resolver
    return WorkflowIOPattern(
        JSONObjectPattern(
            mapOf(
                "inputs" to inputPattern,
                "outputs" to outputPattern
            )
        ),
        resolver,
        outputs
    )
}

/**
 * Gives other code the same matcher instance used for `$inputs.` lookups.
 */
fun getInputResolver(): HeaderMatcher {
    return inputResolver
}

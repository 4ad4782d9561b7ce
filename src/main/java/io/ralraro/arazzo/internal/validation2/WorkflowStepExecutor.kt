/*
 * Checks an HTTP step of a workflow against the OpenAPI operation it names, without sending
 * anything: the operation exists in its source description and the credentials the step takes
 * from the security profile ($ralraro.auth) are ones its security schemes carry; the parameters
 * are the operation's and their values fit; the request body fits; criteria, actions and outputs
 * fit the {statusCode, response: {header, body}} envelope of the operation's successful response.
 */
package io.ralraro.arazzo.internal.validation2

import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.criteria.evaluation.CriteriaContext
import io.ralraro.arazzo.internal.expression.evaluation.ExpressionEvaluator
import io.ralraro.arazzo.internal.workflow.HttpStep
import io.ralraro.arazzo.internal.workflow.Parameter2
import io.ralraro.arazzo.internal.workflow.ParameterLocation
import io.ralraro.arazzo.internal.workflow.Workflow
import io.ralraro.arazzo.internal.workflow.responseEnvelopePattern
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.isOptional
import io.ralraro.core.pattern.toFailure
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

/**
 * Each phase returns its own Result under a breadcrumb. When the scenario cannot be read, execute,
 * verify, assertCondition and compareResult return success, so that failure is reported by
 * evaluate under OPERATION. The action checks have no such guard, and validateEach turns a failed
 * read into a failure for each action.
 */
internal class WorkflowStepExecutor(
    private val step: HttpStep,
    private val settings: ArazzoSettings,
    workflow: Workflow,
    config: CriteriaContext = CriteriaContext(),
) : StepExecutor {
    override val runtime: HttpStep get() = step

    /**
     * Kotlin's lazy stores no value when its initializer throws, so each runCatching { scenario }
     * below tries to read the operation again and gets the same exception.
     */
    private val scenario: Scenario by lazy { step.apiData.scenario(step) }
    /**
     * The lambda runs each time a check needs the envelope, so a scenario that cannot be read
     * surfaces as an exception inside that check.
     */
    private val response = ResponseEnvelopeChecks(step, workflow, config, "HTTP response") {
        responseEnvelopePattern(scenario.httpResponsePattern, scenario.resolver) to scenario.resolver
    }

    /**
     * Only parameters whose value comes from the security profile are checked here. Such a
     * parameter must be one of the operation's security-scheme credentials, and the settings must
     * hold profiles.
     */
    override fun evaluate(context: EvaluationContext): Result {
        val operation = runCatching { scenario }.getOrElse { return it.toFailure().breadCrumb("OPERATION") }
        // Credentials are compared by uniqueKey, a location-qualified key such as
        // "header.Authorization" or "query.api_key", the same form the missing-parameter checks in
        // execute build by hand.
        val credentials = operation.httpRequestPattern.securitySchemes.authParameters().map { it.uniqueKey }.toSet()
        return Result.fromResults(step.parameters.filter { it.value.isAuthValue() }.map { parameter ->
            when {
                // The credential test comes first, so a parameter the schemes do not carry is
                // reported as that even when the settings have no profiles.
                parameter.uniqueKey !in credentials -> Result.Failure("'${parameter.name}' (${parameter.location.name.lowercase()}) is not a credential of the security schemes of operation '${step.operationId ?: step.operationPath}'")
                !settings.hasProfiles() -> Result.Failure("'${parameter.name}' takes its value from the security profile, but the settings have none")
                else -> Result.Success()
            }.breadCrumb(parameter.name)
        }).breadCrumb("SECURITY")
    }

    override fun execute(context: EvaluationContext): Result {
        val operation = runCatching { scenario }.getOrElse { return Result.Success() }
        val request = operation.httpRequestPattern
        val credentials = request.securitySchemes.authParameters().map { it.uniqueKey }.toSet()
        // Only path segments with a key are parameters; literal segments have no key and drop out
        // here.
        val pathParameters = request.httpPathPattern?.pathSegmentPatterns.orEmpty().mapNotNull { segment -> segment.key?.let { it to segment.pattern } }.toMap()
        val queryParameters = request.httpQueryParamPattern.queryPatterns
        val headers = request.headersPattern.pattern
        val given = step.parameters.map { it.uniqueKey }.toSet()
        val results = step.parameters.map { parameter ->
            when (parameter.location) {
                ParameterLocation.PATH -> pathParameters[parameter.name]?.let { checkValue(parameter, it, context) }
                    ?: Result.Failure("'${parameter.name}' is not a path parameter of ${operation.method} ${operation.path}")
                // A query parameter the operation does not declare still passes when a security
                // scheme carries it, as with an API key sent in the query.
                ParameterLocation.QUERY -> declared(queryParameters, parameter.name)?.let { checkValue(parameter, it, context) }
                    ?: if (parameter.uniqueKey in credentials) Result.Success() else Result.Failure("'${parameter.name}' is not a query parameter of ${operation.method} ${operation.path}")
                // A header the operation does not declare passes without a check, unlike an
                // undeclared path or query parameter.
                ParameterLocation.HEADER -> declared(headers, parameter.name)?.let { checkValue(parameter, it, context) } ?: Result.Success()
                ParameterLocation.COOKIE -> Result.Success()
                else -> Result.Failure("Invalid parameter location '${parameter.location.name.lowercase()}' for an HTTP step")
            }.breadCrumb(parameter.name)
        }
        // Every path parameter is required. Required query parameters may also be supplied as
        // credentials. Required headers match case-insensitively against given or credential keys,
        // and Content-Type is never reported missing: a required "X-Trace" counts as given by
        // "header.x-trace".
        val missing = pathParameters.keys.filter { "path.$it" !in given }.map { Result.Failure("Missing path parameter '$it'").breadCrumb(it) } +
            required(queryParameters).filter { "query.$it" !in given && "query.$it" !in credentials }.map { Result.Failure("Missing required query parameter '$it'").breadCrumb(it) } +
            required(headers).filter { name -> given.none { it.equals("header.$name", ignoreCase = true) } && credentials.none { it.equals("header.$name", ignoreCase = true) } && !name.equals("Content-Type", ignoreCase = true) }
                .map { Result.Failure("Missing required header '$it'").breadCrumb(it) }
        return Result.fromResults(results + missing).breadCrumb("PARAMETERS")
    }

    /**
     * There are four cases: no payload where a body is expected fails; no payload and no body
     * passes; a payload for an operation without a body fails; otherwise the payload, with its
     * expressions replaced from the context, is matched against the body pattern.
     */
    override fun verify(context: EvaluationContext): Result {
        val operation = runCatching { scenario }.getOrElse { return Result.Success() }
        val expected = operation.httpRequestPattern.body
        val payload = step.requestBody?.resolvePayload()
        return when {
            payload == null && expected != NoBodyPattern -> Result.Failure("Expected a request body payload for ${operation.method} ${operation.path}")
            payload == null -> Result.Success()
            expected == NoBodyPattern -> Result.Failure("${operation.method} ${operation.path} takes no request body")
            else -> context.validatePayload(payload, expected)
        }.breadCrumb("PAYLOAD").breadCrumb("REQUEST_BODY")
    }

    override fun assertCondition(context: EvaluationContext): Result = ifOperation { response.successCriteria(context) }

    /**
     * Each onSuccess action is checked for its target step and for its criteria against the
     * response envelope.
     */
    override fun matchResponse(context: EvaluationContext): Result = response.actions(step.onSuccess, "ON-SUCCESS", context)

    override fun resolveOutputs(context: EvaluationContext): Result = response.actions(step.onFailure, "ON-FAILURE", context)

    /**
     * Each output expression must resolve to a pattern inside the response envelope.
     */
    override fun compareResult(context: EvaluationContext): Result = ifOperation { response.outputs() }

    /**
     * Binds each output's pattern under steps.<stepId>.outputs.<name>, so expressions in later
     * steps can resolve against it.
     */
    override fun prepare(context: EvaluationContext): EvaluationContext = response.prepare(context)

    // The checks that need the operation are left out when it cannot be read; evaluate reports that.
    private fun ifOperation(check: () -> Result): Result = if (runCatching { scenario }.isSuccess) check() else Result.Success()

    /**
     * Declared keys may carry an optionality marker, which is removed before a case-insensitive
     * name comparison; the first match wins.
     */
    private fun declared(patterns: Map<String, Pattern>, name: String): Pattern? =
        patterns.entries.firstOrNull { withoutOptionality(it.key).equals(name, ignoreCase = true) }?.value

    /**
     * A key counts as required when isOptional does not mark it optional.
     */
    private fun required(patterns: Map<String, Pattern>): List<String> = patterns.keys.filterNot(::isOptional)

    // The value, with its runtime expressions resolved from the context, fits the parameter's pattern (as text, like in a request).
    private fun checkValue(parameter: Parameter2, pattern: Pattern, context: EvaluationContext): Result = runCatching {
        // Profile-supplied values are not matched here; evaluate checks them as credentials.
        if (parameter.value.isAuthValue()) return Result.Success()
        val value: Value = ExpressionEvaluator().evaluate(parameter.value.toValue(), context::lookup)
        val direct = pattern.matches(value, context.resolver)
        // When a scalar fails to match directly, its text is parsed with the pattern and matched
        // again, as a string "42" would be for a numeric parameter. If parsing throws, the direct
        // failure is kept.
        if (direct.isSuccess() || value !is ScalarValue) direct
        else runCatching { pattern.matches(pattern.parse(value.toStringLiteral(), context.resolver), context.resolver) }.getOrElse { direct }
    }.getOrElse { it.toFailure() }
}

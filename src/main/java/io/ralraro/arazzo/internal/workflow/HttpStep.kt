/*
 * Builds one HTTP request from the step's OpenAPI scenario, sends it, and hands the exchange to
 * the shared step logic as a JSON document. `execute` loads the spec, resolves just-in-time auth
 * or falls back to per-step settings, and prepares TLS key data. It then opens a `RequestExecutor`
 * and passes control to `runWithOutcome` and `sendRequest`. `sendRequest` fills the body and
 * parameters from earlier step outputs, adds auth-derived parameter values, and sends the request.
 * Every exception or failed outcome along the way is logged and turned into a `runFailure` result
 * rather than thrown.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.external.RequestType
import io.ralraro.arazzo.external.ResponseType
import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.config.SettingsLoader
import io.ralraro.arazzo.internal.config.profiles.ResolvedValue
import io.ralraro.arazzo.internal.execution.ExecutionResult
import io.ralraro.arazzo.internal.execution.WorkflowDocument
import io.ralraro.arazzo.internal.expression.ExpressionHelper
import io.ralraro.arazzo.internal.http.RequestContext
import io.ralraro.arazzo.internal.http.RequestExecutor
import io.ralraro.arazzo.internal.http.RequestOutcome
import io.ralraro.arazzo.internal.oauth.JitAuthBuilder
import io.ralraro.arazzo.internal.oauth.JitAuthRequirement
import io.ralraro.arazzo.internal.oauth.JitAuthResolver
import io.ralraro.arazzo.internal.oauth.JitAuthResult
import io.ralraro.arazzo.internal.oauth.ParameterRules
import io.ralraro.arazzo.internal.parser.models.OutputValue
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
import io.ralraro.arazzo.internal.expression.evaluation.ExpressionEvaluator
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.NoBodyValue
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.jsonoperator.RequestOperator
import io.ralraro.core.jsonoperator.RootImmutableJsonOperator
import io.ralraro.core.log.consoleLog
import io.ralraro.core.toKeyData
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.test.HttpClient

/**
 * Makes the generated `copy` as restricted as the internal constructor, so code outside the module
 * can build steps only through the same entry points.
 */
@ConsistentCopyVisibility
data class HttpStep internal constructor(
    override val description: String? = null,
    override val stepId: String,
    val operationId: String? = null,
    val operationPath: String? = null,
    val requestBody: RequestBodyObject? = null,
    override val parameters: List<Parameter2> = emptyList(),
    override val successCriteria: List<SuccessCriterion> = emptyList(),
    override val onSuccess: List<SuccessAction> = emptyList(),
    override val onFailure: List<OnFailureAction> = emptyList(),
    override val outputs: Map<String, OutputValue> = emptyMap(),
    override val apiData: OpenApiData,
    override val timeout: Long? = null,
    override val dependsOn: List<String>? = emptyList(),
    override val protocol: RalraroProtocol = RalraroProtocol.HTTP,
) : Step {
    /**
     * The resolver is computed once per instance from this step's scenario. Because every `copy`
     * creates a new instance, each copy resolves it again on first use.
     */
    private val resolverLazy = lazy { apiData.scenario(this).resolver }
    /**
     * Starts false and can be changed only from inside this class.
     */
    override var isCompleted = false
        private set
    override val resolver: Resolver get() = resolverLazy.value

    /**
     * Existing entries are listed before incoming ones, so `distinctBy` keeps the step's own
     * parameter or action when a duplicate key or name arrives. For example, if both lists have a
     * header parameter with the same key, the step's value survives.
     */
    override fun withActions(
        parameters: List<Parameter2>,
        successActions: List<SuccessAction>,
        failureActions: List<OnFailureAction>,
    ): HttpStep =
        copy(
            parameters = (this.parameters + parameters).distinctBy { it.key() },
            onSuccess = (this.onSuccess + successActions).distinctBy { it.name },
            onFailure = (this.onFailure + failureActions).distinctBy { it.name },
        )

    override fun execute(
        workflow: Workflow,
        document: WorkflowDocument,
        settings: ArazzoSettings,
    ): ExecutionResult {
        // A spec that cannot be loaded ends the step before any auth or network work.
        val spec = runCatching { apiData.loadSpec() }.getOrElse {
            val message = exceptionCauseMessage(it)
            consoleLog(message)
            return runFailure(workflow, Result.Failure(message), document)
        }
        // `resolveOutcome` never throws. Problems come back as `JitAuthRequirement.Invalid`, which is
        // handled here before any client is created.
        val outcome = resolveOutcome(settings, workflow)
        val resolved = when (outcome) {
            is JitAuthRequirement.Required -> ResolvedValue(security = outcome.settings.authConfig)
            is JitAuthRequirement.Invalid -> {
                consoleLog(outcome.message)
                return runFailure(workflow, Result.Failure(outcome.message), document)
            }
            // With no auth to resolve, settings are loaded for the step alone, without a security
            // scheme.
            JitAuthRequirement.NotRequired ->
                try {
                    settings.resolve(SettingsLoader.load(this, workflow))
                } catch (e: Exception) {
                    val message = exceptionCauseMessage(e)
                    consoleLog(message)
                    return runFailure(workflow, Result.Failure(message), document)
                }
        }
        // Request timeout in milliseconds when the step defines none
        val timeout = this.timeout ?: 6000L
        // Clients built for other URLs reuse the step timeout but get no TLS key data.
        val clientFactory: (String) -> HttpClient = { url -> HttpClient(url, timeout) }
        val certBundle = try {
            // Key data is built only when the resolved settings carry an HTTPS configuration;
            // otherwise it stays null and the client is built without it.
            resolved.security?.httpsConfiguration?.let { it.toKeyData("test") }
        } catch (e: Exception) {
            val message = exceptionCauseMessage(e)
            consoleLog(message)
            return runFailure(workflow, Result.Failure(message), document)
        }
        val client = HttpClient(spec.baseUrl(), timeout, keyData = certBundle)
        // `use` closes the executor once the step finishes, whether it succeeds or fails.
        return RequestExecutor(client, clientFactory).use { httpClient ->
            runWithOutcome(workflow, document, httpClient, outcome)
        }
    }

    /**
     * Skips spec loading, settings fallback and TLS setup, and uses the caller's executor as
     * given. This method does not close that executor.
     */
    fun executeWithClient(
        workflow: Workflow,
        document: WorkflowDocument,
        client: RequestExecutor,
        settings: ArazzoSettings = ArazzoSettings(),
    ): ExecutionResult =
        runWithOutcome(workflow, document, client, resolveOutcome(settings, workflow))

    /**
     * Returns a copy whose `onFailure` list is whatever `decrementFailureAction`
     * computes for this step and action.
     */
    override fun withAction(action: Action): HttpStep = copy(onFailure = decrementFailureAction(stepId, onFailure, action))

    /**
     * Replaces `dependsOn` rather than appending to it.
     */
    override fun withSource(
        stepName: String,
        source: String?,
    ): HttpStep =
        copy(dependsOn = resolveDependencies(stepName, source))

    private fun runWithOutcome(
        workflow: Workflow,
        document: WorkflowDocument,
        requestClient: RequestExecutor,
        outcome: JitAuthRequirement,
    ): ExecutionResult {
        // `execute` already stops on a failed outcome, so this check matters for calls that arrive
        // through `executeWithClient`.
        if (outcome is JitAuthRequirement.Invalid) {
            // The request is not sent when authentication could not be resolved
            return runFailure(workflow, Result.Failure(outcome.message), document)
                .copy(interactions = requestClient.actionResults())
        }

        // Both paths attach the executor's collected action results, so they appear even on
        // failure.
        return sendRequest(document, workflow, requestClient, outcome)
            .copy(interactions = requestClient.actionResults())
    }

    private fun sendRequest(
        document: WorkflowDocument,
        workflow: Workflow,
        context: RequestContext,
        outcome: JitAuthRequirement,
    ): ExecutionResult {
        val request = try {
            val requestOperator = buildRequestOperator(workflow, document, apiData.scenario(this))
            // Auth headers come back keyed by `Parameter2`, ready for `insertParameters`. A
            // failure here stops the request before anything is sent.
            val headers = when (val result = requestSubstitutor.resolve(stepId, context, outcome)) {
                JitAuthResult.NotRequired -> emptyMap()
                is JitAuthResult.Resolved -> result.values
                is JitAuthResult.Failure -> {
                    consoleLog(result.message)
                    return runFailure(workflow, Result.Failure(result.message), document)
                }
            }
            // Any exception while building or finalizing the request is caught below and becomes a
            // failure result.
            insertParameters(requestOperator, headers).finalize().value as HttpRequest
        } catch (e: Exception) {
            val message = exceptionCauseMessage(e)
            consoleLog(message)
            return runFailure(workflow, Result.Failure(message), document)
        }
        // The start time is taken after the request is built, so the measured time covers sending
        // only.
        val start = System.currentTimeMillis()

        return when (val outcome = context.send(request, "API")) {
            is RequestOutcome.Response -> {
                val response = outcome.response
                val requestEndTime = System.currentTimeMillis()
                // The request document has only a `request` key, and the response document has
                // `statusCode` and `response`. Merging them therefore loses nothing.
                val requestJson = WorkflowDocument(requestToJson(request))
                // The second document is the result of evaluating this workflow's expressions
                // against the response document alone.
                val (responseDoc, inputs) = buildResponsePair(workflow.workflowId, response)
                run(workflow, document, requestJson.mergeWith(responseDoc), inputs, RequestType.Http(request), start, ResponseType.Http(response), requestEndTime)
            }

            is RequestOutcome.Error -> {
                val exception = outcome.exception
                val message = exceptionCauseMessage(exception)
                // Only the exception class name is logged. The full cause message goes into the
                // failure result.
                consoleLog("HTTP request failed (${exception::class.java.simpleName})")
                runFailure(workflow, Result.Failure(message), document, RequestType.Http(request), start)
            }
        }
    }

    /**
     * Any exception from loading the scenario or settings, or from the auth builder, is turned
     * into `Failed`. The lambda resolves settings separately for each security scheme the scenario
     * declares.
     */
    private fun resolveOutcome(
        settings: ArazzoSettings,
        workflow: Workflow,
    ): JitAuthRequirement =
        try {
            val scenario = apiData.scenario(this)
            val source = SettingsLoader.load(this, workflow)
            JitAuthBuilder().resolve(
                stepId = stepId,
                parameters = parameters,
                schemes = scenario.httpRequestPattern.securitySchemes,
            ) { scheme -> settings.resolve(source, scheme) }
        } catch (e: Exception) {
            JitAuthRequirement.Invalid(exceptionCauseMessage(e))
        }

    private fun buildRequestOperator(
        workflow: Workflow,
        document: WorkflowDocument,
        scenario: Scenario,
    ): RootImmutableJsonOperator<HttpRequest> {
        // Falls back to "/" when the scenario has no path pattern.
        val path = scenario.httpRequestPattern.httpPathPattern?.generate(resolver) ?: "/"
        // Expressions look up outputs of earlier steps within this workflow only.
        val source = { name: String -> document.getStepOutput(workflow.workflowId, name) }
        // Steps without a request body send `NoBodyValue`, which is still passed through
        // substitution.
        val payload = requestBody?.resolvePayload() ?: NoBodyValue
        val substitutedPayload = valueSubstitutor.evaluate(payload, source)
        // Content-Type is set only when the scenario declares a request content type.
        val headers = scenario.requestContentType?.let { mapOf("Content-Type" to it) } ?: emptyMap()
        val generatedRequest = HttpRequest(scenario.method, path, headers, substitutedPayload)
        // Parameters that `ParameterRules` marks as reserved are skipped here, so they can reach
        // the request only through `insertParameters`.
        return RequestOperator.from(generatedRequest, scenario.httpRequestPattern, scenario.resolver).let { request ->
            parameters.filterNot { ParameterRules.isReserved(it) }.fold(request!!) { acc, parameter ->
                val value = valueSubstitutor.evaluate(parameter.value.toValue(), source)
                // The target path is the lowercased kind name, a dot, then the parameter key. For
                // example, a kind named QUERY with key `limit` becomes `query.limit`. Values are
                // inserted as unformatted strings, so a number 10 goes in as "10".
                val key = parameter.location.name.lowercase()
                acc.insert("$key.${parameter.key()}", StringValue(value.toUnformattedString())).value
            }
        }
    }

    /**
     * Parameters missing from `values` leave the operator unchanged. Present ones are written with
     * the same path scheme as `buildRequestOperator`, with no expression substitution.
     */
    private fun insertParameters(
        operator: RootImmutableJsonOperator<HttpRequest>,
        values: Map<Parameter2, String>,
    ): RootImmutableJsonOperator<HttpRequest> =
        parameters.fold(operator) { acc, parameter ->
            val value = values[parameter] ?: return@fold acc
            val key = parameter.location.name.lowercase()
            acc.insert("$key.${parameter.key()}", StringValue(value)).value
        }

    /**
     * Pairs the response document with the inputs evaluated from it; `sendRequest` merges the
     * first with the request and passes the second on as inputs.
     */
    private fun buildResponsePair(
        workflowId: String,
        response: HttpResponse,
    ): Pair<WorkflowDocument, WorkflowDocument> {
        val responseDoc = WorkflowDocument(responseToJson(response))
        return Pair(responseDoc, storeOutput(workflowId, responseDoc))
    }

    companion object {
        /**
         * One evaluator and one auth resolver are shared by every `HttpStep` instance.
         */
        private val valueSubstitutor = ExpressionEvaluator()
        private val requestSubstitutor = JitAuthResolver()

        /**
         * Produces `{statusCode, response: {header, body}}`. The body is stored as the response's
         * value without conversion.
         */
        fun responseToJson(response: HttpResponse): JSONObjectValue =
            JSONObjectValue(
                mapOf(
                    "statusCode" to NumberValue(response.status),
                    "response" to JSONObjectValue(
                        mapOf(
                            "header" to ExpressionHelper.toValue(response.headers),
                            "body" to response.body,
                        ),
                    ),
                ),
            )

        /**
         * Produces `{request: {path, query, header, body}}`, with query parameters flattened to a
         * value map.
         */
        fun requestToJson(request: HttpRequest): JSONObjectValue =
            JSONObjectValue(
                mapOf(
                    "request" to JSONObjectValue(
                        mapOf(
                            "path" to ExpressionHelper.toValue(request.path),
                            "query" to ExpressionHelper.toValue(request.queryParams.asValueMap()),
                            "header" to ExpressionHelper.toValue(request.headers),
                            "body" to request.body,
                        ),
                    ),
                ),
            )
    }
}

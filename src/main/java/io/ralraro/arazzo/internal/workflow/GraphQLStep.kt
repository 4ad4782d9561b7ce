/*
 * Runs one GraphQL step of a workflow. It builds a JSON POST to /graphql from the resolved
 * operation, the step's variable parameters and optional extensions, sends it, and merges the
 * request and response JSON into the workflow document. execute resolves the server, opens an
 * HttpClient and hands it to executeWith, which builds the request, sends it through any
 * TestExecutor and passes the timings and outputs to buildResult. Exceptions while resolving,
 * building or sending become runFailure results instead of propagating. The with* methods return
 * modified copies, leaving the receiver unchanged.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.external.RequestType
import io.ralraro.arazzo.external.ResponseType
import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.execution.ExecutionResult
import io.ralraro.arazzo.internal.execution.WorkflowDocument
import io.ralraro.arazzo.internal.expression.evaluation.ExpressionEvaluator
import io.ralraro.arazzo.internal.parser.models.OutputValue
import io.ralraro.arazzo.internal.parser.models.step.graphql.GraphQLOperationObject
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.test.HttpClient
import io.ralraro.test.TestExecutor

data class GraphQLStep(
    override val description: String? = null,
    override val stepId: String,
    val graphqlOperation: GraphQLOperationObject,
    override val parameters: List<Parameter2> = emptyList(),
    override val successCriteria: List<SuccessCriterion> = emptyList(),
    override val onSuccess: List<SuccessAction> = emptyList(),
    override val onFailure: List<OnFailureAction> = emptyList(),
    override val outputs: Map<String, OutputValue> = emptyMap(),
    override val apiData: GraphQLApiData,
    override val timeout: Long? = null,
    override val dependsOn: List<String>? = emptyList(),
    override val protocol: RalraroProtocol = RalraroProtocol.GRAPHQL,
) : Step {
    companion object {
        /**
         * Held in the companion, so every GraphQLStep instance shares one evaluator.
         */
        private val evaluator = ExpressionEvaluator()
    }

    /**
     * Readable through Step, but only code in this class can change it.
     */
    override var isCompleted: Boolean = false
        private set

    /**
     * Resolves the operation once, on first access. buildRequest calls resolveOperation again
     * rather than reusing this value.
     */
    override val resolver: Resolver by lazy { apiData.resolveOperation(this).resolver }

    /**
     * distinctBy keeps the first entry for each name, so this step's own entries win. For example,
     * an existing parameter "id" and an added "id" leave only the existing one.
     */
    override fun withActions(parameters: List<Parameter2>, onSuccess: List<SuccessAction>, onFailure: List<OnFailureAction>): GraphQLStep {
        return copy(
            parameters = (this.parameters + parameters).distinctBy(Parameter2::name),
            onSuccess = (this.onSuccess + onSuccess).distinctBy(SuccessAction::name),
            onFailure = (this.onFailure + onFailure).distinctBy(OnFailureAction::name),
        )
    }

    /**
     * A server resolution failure is logged and reported with no request attached. A null timeout
     * falls back to 6000, and use closes the client once the step finishes.
     */
    override fun execute(workflow: Workflow, document: WorkflowDocument, settings: ArazzoSettings): ExecutionResult = runCatching {
        apiData.resolveServer()
    }.fold(
        onFailure = { cause ->
            val message = exceptionCauseMessage(cause)
            consoleLog(message)
            runFailure(workflow, Result.Failure(message), document)
        },
        onSuccess = { server -> HttpClient(server.baseUrl, timeout ?: 6000).use { executeWith(workflow, document, it) } },
    )

    /**
     * Works in stages. A build failure reports no request. A send failure reports the request and
     * start time. A success merges request and response JSON into one document for buildResult.
     */
    fun executeWith(workflow: Workflow, document: WorkflowDocument, executor: TestExecutor): ExecutionResult = runCatching {
        buildRequest(workflow, document)
    }.fold(
        onFailure = { cause ->
            consoleLog(exceptionCauseMessage(cause))
            runFailure(workflow, Result.Failure(exceptionCauseMessage(cause)), document)
        },
        onSuccess = { request ->
            val startTime = System.currentTimeMillis()
            runCatching { executor.execute(request) }.fold(
                onFailure = { cause ->
                    consoleLog(exceptionCauseMessage(cause))
                    runFailure(workflow, Result.Failure(exceptionCauseMessage(cause)), document, requestType = RequestType.Http(request), duration = startTime)
                },
                onSuccess = { response ->
                    val endTime = System.currentTimeMillis()
                    val requestJson = WorkflowDocument(HttpStep.requestToJson(request))
                    val (responseJson, responseValue) = buildResponsePair(workflow.workflowId, response)
                    run(workflow, document, requestJson.mergeWith(responseJson), responseValue, RequestType.Http(request), startTime, ResponseType.Http(response), endTime)
                },
            )
        },
    )

    /**
     * The method and path are fixed. Only the base URL, chosen in execute, varies between servers.
     */
    fun buildRequest(workflow: Workflow, document: WorkflowDocument): HttpRequest {
        val operation = apiData.resolveOperation(this)
        val contextValue: (String) -> Value = { value -> resolveGivenValue(document, workflow, value) }
        val payload = buildMap<String, Value> {
            put("query", StringValue(operation.document))
            operation.operationName?.let { put("operationName", StringValue(it)) }
            // linkedMapOf keeps the variables in parameter order. If a name repeats, the later
            // value overwrites the earlier one.
            val variables = parameters.fold(linkedMapOf<String, Value>()) { acc, value ->
                // Only variable-located parameters can be sent in a GraphQL request
                if (value.location != ParameterLocation.VARIABLE) {
                    // A single parameter in a non-variable location aborts the whole build.
                    // executeWith catches the exception and turns it into a failure result.
                    throw ContractException(
                        "GraphQL parameter '${value.name}' uses unsupported location '${value.location.name.lowercase()}'; only 'variable' is supported",
                        stepId,
                    )
                }
                // Expressions in the parameter value are resolved through contextValue, which
                // looks up step outputs in the current document.
                acc.also { it[value.name] = evaluator.evaluate(value.value.toValue(), contextValue) }
            }
            // When there are no variables, the key is left out rather than sent as an empty
            // object.
            if (variables.isNotEmpty()) {
                put("variables", JSONObjectValue(variables))
            }
            // The key is added only when buildExtensions returns an object.
            buildExtensions(workflow, document)?.let { put("extensions", it) }
        }
        return HttpRequest(
            method = "POST",
            path = "/graphql",
            headers = mapOf("Content-Type" to "application/json"),
            body = JSONObjectValue(payload),
        )
    }

    /**
     * Returns the raw response JSON paired with the outputs resolved from it for this workflow.
     */
    private fun buildResponsePair(workflowId: String, response: HttpResponse): Pair<WorkflowDocument, WorkflowDocument> {
        val document = WorkflowDocument(HttpStep.responseToJson(response))
        return document to storeOutput(workflowId, document)
    }

    private fun buildExtensions(workflow: Workflow, document: WorkflowDocument): JSONObjectValue? {
        // Defining both is rejected before anything is evaluated.
        if (graphqlOperation.requestExtensions != null && graphqlOperation.extensionsSelector != null) {
            throw ContractException("GraphQL operation cannot define both 'extensions' and 'extensionsSelector'", stepId)
        }
        val contextValue: (String) -> Value = { value -> resolveExtensionValue(document, workflow, value) }
        // The selector takes precedence. Otherwise the literal extensions map is evaluated as one
        // JSON object. With neither defined, the function returns null and no extensions are sent.
        val value = graphqlOperation.extensionsSelector?.let { evaluator.evaluate(it.toValue(), contextValue) }
            ?: graphqlOperation.requestExtensions?.mapValues { (_, value) -> value.toValue() }?.let {
                evaluator.evaluate(JSONObjectValue(it), contextValue)
            }
            ?: return null
        // Any non-object result fails the step. For example, a selector that resolves to a string
        // throws here.
        return value as? JSONObjectValue
            ?: throw ContractException("GraphQL extensions must resolve to an object", stepId)
    }

    override fun withAction(action: Action): GraphQLStep {
        // Replaces onFailure with the list decrementFailureAction builds from the current actions and the
        // new one.
        return copy(onFailure = decrementFailureAction(stepId, onFailure, action))
    }

    override fun withSource(description: String, value: String?): GraphQLStep {
        // Replaces dependsOn entirely rather than appending to the existing list.
        return copy(dependsOn = resolveDependencies(description, value))
    }
}

private fun resolveGivenValue(
    document: WorkflowDocument,
    workflow: Workflow,
    value: String,
): Value {
    return document.getStepOutput(workflow.workflowId, value)
}

/**
 * Performs the same lookup as resolveGivenValue, so extension expressions read the same step
 * outputs as variables do.
 */
private fun resolveExtensionValue(
    document: WorkflowDocument,
    workflow: Workflow,
    value: String,
): Value {
    return document.getStepOutput(workflow.workflowId, value)
}

/*
 * Runs one gRPC call as a workflow step and turns what happens into an ExecutionResult. execute
 * goes through fixed stages: it reads the proto reference, builds a client, resolves the request
 * body against earlier step outputs, makes the call and checks the response status. Any stage that
 * throws, or a failing status result, ends the run early through runFailure. A successful run
 * builds a request document and a response document, merges them into the current document, and
 * extracts step values from the response only.
 */
package io.ralraro.arazzo.internal.workflow

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.arazzo.external.RequestType
import io.ralraro.arazzo.external.ResponseType
import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.conversion.asValue
import io.ralraro.arazzo.internal.execution.ExecutionResult
import io.ralraro.arazzo.internal.execution.WorkflowDocument
import io.ralraro.arazzo.internal.expression.evaluation.ExpressionEvaluator
import io.ralraro.arazzo.internal.parser.models.OutputValue
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
import io.ralraro.arazzo.internal.parser.models.step.rpc.RpcRequestBody
import io.ralraro.arazzo.internal.parser.models.step.rpc.grpc.GrpcStreamingRequestBodyObject
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.Value
import io.ralraro.grpc.internal.response.GrpcResponse
import io.ralraro.license.core.RalraroProtocol

/**
 * An immutable step. The with* methods return changed copies through copy() and never change the
 * receiver.
 */
data class GrpcStep(
    override val description: String? = null,
    override val stepId: String,
    val rpcMethod: String,
    val requestBody: RpcRequestBody<RequestBodyObject, GrpcStreamingRequestBodyObject>? = null,
    override val parameters: List<Parameter2> = emptyList(),
    override val successCriteria: List<SuccessCriterion> = emptyList(),
    override val onSuccess: List<SuccessAction> = emptyList(),
    override val onFailure: List<OnFailureAction> = emptyList(),
    override val outputs: Map<String, OutputValue> = emptyMap(),
    override val apiData: RpcApiData,
    override val timeout: Long? = null,
    override val dependsOn: List<String>? = emptyList(),
    override val protocol: RalraroProtocol = RalraroProtocol.GRPC
) : Step {
    companion object {
        /**
         * Request payload sent when the step has no request body.
         */
        private const val emptyJson = "{}"
        /**
         * One evaluator held in the companion, so every GrpcStep instance shares it.
         */
        private val expressionEvaluator = ExpressionEvaluator()
    }

    private var resolved: Boolean = false

    override val isCompleted: Boolean
        get() = resolved

    /**
     * Builds a client only to get its contract's resolver. The resolver is computed once per
     * instance, and each copy() made by the with* methods gets its own lazy value.
     */
    override val resolver: Resolver by lazy { apiData.createClient(this).contract().resolver() }

    // Appends the given entries, keeping the first occurrence of each key or name
    override fun withActions(
        parameters: List<Parameter2>,
        onSuccess: List<SuccessAction>,
        onFailure: List<OnFailureAction>
    ): GrpcStep {
        // The step's own entries come before the defaults. So if both have a parameter with the
        // same uniqueKey, the step's entry is kept and the default is dropped.
        return copy(
            parameters = (this.parameters + parameters).distinctBy { it.uniqueKey },
            onSuccess = (this.onSuccess + onSuccess).distinctBy { it.name },
            onFailure = (this.onFailure + onFailure).distinctBy { it.name }
        )
    }

    /**
     * Each try block logs the cause message and returns a failure outcome. The stages run in
     * order, so a bad proto reference is reported before any client or body error.
     */
    override fun execute(workflow: Workflow, document: WorkflowDocument, settings: ArazzoSettings): ExecutionResult {
        val proto = try {
            apiData.protoReference()
        } catch (e: Throwable) {
            val message = exceptionCauseMessage(e)
            consoleLog(message)
            return runFailure(
                workflow = workflow,
                failure = Result.Failure(message),
                document = document
            )
        }

        val client = try {
            apiData.createClient(this)
        } catch (e: Throwable) {
            val message = exceptionCauseMessage(e)
            consoleLog(message)
            return runFailure(
                workflow = workflow,
                failure = Result.Failure(message),
                document = document
            )
        }

        val requestBodyJson = try {
            resolveRequestBody(workflow, document)
        } catch (e: Throwable) {
            val message = exceptionCauseMessage(e)
            consoleLog(message)
            return runFailure(
                workflow = workflow,
                failure = Result.Failure(message),
                document = document
            )
        }

        // Taken before the call so that a transport exception still reports when the request
        // started.
        val transportStartTime = System.currentTimeMillis()
        val grpcResponse = try {
            client.call(
                service = proto.serviceName(),
                method = proto.methodName(),
                timeoutMs = timeout,
                requestData = requestBodyJson
            )
        } catch (e: Throwable) {
            val message = exceptionCauseMessage(e)
            consoleLog(message)
            return runFailure(
                workflow = workflow,
                failure = Result.Failure(message),
                document = document,
                requestType = RequestType.Grpc(parseJson(requestBodyJson)),
                duration = transportStartTime
            )
        }

        val endTime = System.currentTimeMillis()
        val requestType = RequestType.Grpc(parseJson(requestBodyJson))
        // A response can arrive and still fail at the status level. That failure is passed on as
        // it is, with the request attached but no response.
        val failure = grpcResponse.result() as? Result.Failure
        if (failure != null) {
            return runFailure(
                workflow = workflow,
                failure = failure,
                document = document,
                requestType = requestType,
                duration = transportStartTime
            )
        }

        val responseType = grpcResponse.toResponseType()
        val requestDocument = WorkflowDocument(requestType.toRequestJson())
        val responseDocument = WorkflowDocument(responseType.toResponseJson())
        // Values are extracted from the response document alone, keyed by workflowId. The merged
        // request/response document is what goes in as current.
        val extractedDocument = storeOutput(workflow.workflowId, responseDocument)

        return run(
            workflow = workflow,
            document = document,
            overrides = requestDocument.mergeWith(responseDocument),
            inputs = extractedDocument,
            requestType = requestType,
            duration = transportStartTime,
            responseType = responseType,
            responseDuration = endTime
        )
    }

    override fun withAction(handling: Action): GrpcStep {
        // Only onFailure changes. The step's existing actions are passed along with stepId so
        // applyFailureHandling can combine them with the handling.
        return copy(onFailure = decrementFailureAction(stepId, onFailure, handling))
    }

    override fun withSource(name: String, namespace: String?): GrpcStep {
        // Replaces dependsOn entirely rather than appending to it.
        return copy(dependsOn = resolveDependencies(name, namespace))
    }

    private fun resolveRequestBody(workflow: Workflow, document: WorkflowDocument): String {
        val resolveValue: (String) -> Value = { given -> evaluateGiven(document, workflow, given) }
        // A Single body is resolved to a payload. A Stream body throws, and execute turns that
        // exception into a failure outcome.
        val payloadValue = when (val body = requestBody) {
            null -> null
            is RpcRequestBody.Single<*> -> (body.body as RequestBodyObject).resolvePayload()
            is RpcRequestBody.Stream<*> -> throw ContractException("Streaming gRPC request bodies are not yet supported", breadCrumb = stepId)
        }

        // Runtime expressions in the payload are resolved through evaluateGiven, and the result is
        // serialized to a string. It stays null when there is no body.
        val requestData = payloadValue?.let { expressionEvaluator.evaluate(it, resolveValue).toStringLiteral() }
        // This check runs after the payload is evaluated. So an expression error in the body is
        // reported before the parameters error, and any non-empty parameters list fails the step.
        if (parameters.isNotEmpty()) {
            throw ContractException("gRPC metadata parameters are not yet supported", breadCrumb = stepId)
        }

        // Example: a step with requestBody = null and no parameters sends "{}".
        return requestData ?: emptyJson
    }

    /**
     * Nests the request under a "request" key, and toResponseJson nests the response under
     * "response". This keeps the two apart when they are merged.
     */
    private fun RequestType.Grpc.toRequestJson() = JSONObjectValue(
        mapOf("request" to toValue())
    )

    private fun ResponseType.Grpc.toResponseJson() = JSONObjectValue(
        mapOf("response" to toValue())
    )

    /**
     * Jackson reads the JSON into plain maps, lists and scalars, and asValue converts that into a
     * Value. Malformed JSON throws here.
     */
    private fun parseJson(json: String): Value {
        val data = run {
            ObjectMapper().readValue(json, Any::class.java)
        }
        return data.asValue()
    }

    /**
     * Looks up expressions scoped to the current workflow's id in the document built by earlier
     * steps.
     */
    private fun evaluateGiven(current: WorkflowDocument, workflow: Workflow, expression: String): Value {
        return current.getStepOutput(workflow.workflowId, expression)
    }

    // The body is only parsed when the status code is 0 (OK)
    private fun GrpcResponse.toResponseType(): ResponseType.Grpc {
        // For example, a status code of 5 gives a NullValue payload even when body() holds text.
        // The status itself is still kept.
        val payload = if (status().code() == 0) parseJson(body()) else NullValue
        return ResponseType.Grpc(payload, status())
    }
}

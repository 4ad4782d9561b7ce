/*
 * Runs one Arazzo workflow step against an async messaging API. It either sends a message built
 * from the step's request body and parameters, or receives one filtered by an evaluated
 * correlation expression. `run` resolves the parameter kind and operation from `apiData`, creates
 * the API, then dispatches on `action`. Any failure before or during the exchange goes to
 * `runFailure`, together with whatever message and timing data exists at that point. A completed
 * exchange is wrapped into request/response `WorkflowDocument`s by `buildPair` and passed to
 * `run`. Expression evaluation and header merging use evaluator instances held in the
 * companion object and shared by every step.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.external.RequestType
import io.ralraro.arazzo.external.ResponseType
import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.conversion.toValues
import io.ralraro.arazzo.internal.execution.ExecutionResult
import io.ralraro.arazzo.internal.execution.WorkflowDocument
import io.ralraro.arazzo.internal.expression.evaluation.ExpressionEvaluator
import io.ralraro.arazzo.internal.support.values.ValueUpdater
import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.parser.models.OutputValue
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
import io.ralraro.arazzo.internal.parser.models.step.StepObjectAction
import io.ralraro.async.api.AsyncScenarioAPI
import io.ralraro.async.api.MessageValueDTO
import io.ralraro.core.NoBodyValue
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.log.consoleLog
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.license.core.RalraroProtocol

data class AsyncStep(
    override val description: String? = null,
    override val stepId: String,
    val operationId: String? = null,
    val channelPath: String? = null,
    val requestBody: RequestBodyObject? = null,
    override val parameters: List<StepParameter> = emptyList(),
    override val successCriteria: List<SuccessCriterion> = emptyList(),
    override val onSuccess: List<SuccessAction> = emptyList(),
    override val onFailure: List<OnFailureAction> = emptyList(),
    override val outputs: Map<String, OutputValue> = emptyMap(),
    override val apiData: AsyncApiData,
    override val timeout: Long? = null,
    override val dependsOn: List<String>? = emptyList(),
    val action: StepObjectAction,
    val correlationId: ArazzoValue? = null,
    override val protocol: RalraroProtocol =
        apiData.parameterKind().protocolSettings().defaultProtocol(),
) : Step {

    /**
     * Computed when the object is constructed. Because data-class `copy` runs the primary
     * constructor, steps produced by `withAction`, `withSource` or `withActions` get this flag
     * recomputed from their new lists.
     */
    override val isCompleted: Boolean = hasOnlyTerminalTransitionsFor()

    /**
     * Read from `apiData` settings on first access only, then cached for this instance.
     */
    override val resolver: Resolver by lazy {
        apiData.settings().resolver
    }

    /**
     * The step's own entries come before the incoming ones, and `distinctBy` keeps the first
     * occurrence. So if both lists hold a parameter named "id", the step's version is kept and the
     * incoming one is dropped.
     */
    override fun withActions(
        params: List<StepParameter>,
        success: List<SuccessAction>,
        failure: List<OnFailureAction>,
    ): AsyncStep = copy(
        parameters = (parameters + params).distinctBy { it.name },
        onSuccess = (onSuccess + success).distinctBy { it.name },
        onFailure = (onFailure + failure).distinctBy { it.name },
    )

    /**
     * Produces `{"message": {"header": ..., "payload": ...}}`, which is the shape that output and
     * success-criteria expressions read from.
     */
    fun MessageValueDTO.toValue(): JSONObjectValue = JSONObjectValue(
        mapOf(
            "message" to JSONObjectValue(
                mapOf(
                    "header" to headers.toValues(),
                    "payload" to payload
                )
            )
        )
    )

    private fun buildPair(
        workflowId: String,
        message: MessageValueDTO?,
    ): Pair<WorkflowDocument, WorkflowDocument> {
        // A null message, such as a receive that returned nothing, becomes an empty object rather
        // than failing.
        val payloadValue = message?.toValue() ?: JSONObjectValue(emptyMap())
        val request = WorkflowDocument(payloadValue)
        // The second document is derived from the first by `storeOutput`, so outputs see the
        // same message structure built above.
        return Pair(request, storeOutput(workflowId, request))
    }

    override fun withAction(action: Action): AsyncStep = copy(
        onFailure = decrementFailureAction(stepId, onFailure, action)
    )

    override fun withSource(new: String, current: String?): AsyncStep = copy(
        dependsOn = resolveDependencies(new, current)
    )

    private fun sendStep(workflow: Workflow, api: AsyncScenarioAPI, state: WorkflowDocument): ExecutionResult {
        // Expression or header-merge errors are reported without a request type, because no
        // message exists yet.
        val message = try {
            buildRequestMessage(workflow, state)
        } catch (t: Throwable) {
            consoleLog(exceptionCauseMessage(t))
            return runFailure(workflow, Result.Failure(exceptionCauseMessage(t)), state)
        }

        // Taken before the send so the recorded interval covers the whole `sendMessage` call.
        val requestTime = System.currentTimeMillis()
        val result = try {
            api.sendMessage(message, false)
        } catch (e: Throwable) {
            consoleLog(exceptionCauseMessage(e))
            return runFailure(
                workflow,
                Result.Failure(exceptionCauseMessage(e)),
                state,
                RequestType.Message(message),
                requestTime,
            )
        }
        val responseTime = System.currentTimeMillis()
        // A returned Failure is reported like a thrown error, but it also carries the response
        // time and the sent message.
        if (result is Result.Failure) {
            return runFailure(
                workflow,
                result,
                state,
                RequestType.Message(message),
                requestTime,
                responseDuration = responseTime,
            )
        }
        // For a send step, the outgoing message is the basis for both documents, since
        // `sendMessage` yields only a `Result`.
        val (requestDoc, responseDoc) = buildPair(workflow.workflowId, message)
        return run(
            workflow,
            state,
            requestDoc,
            responseDoc,
            RequestType.Message(message),
            requestTime,
            null,
            responseTime,
        )
    }

    private fun receiveStep(workflow: Workflow, api: AsyncScenarioAPI, state: WorkflowDocument): ExecutionResult {
        val requestTime = System.currentTimeMillis()
        // Expressions resolve against outputs of earlier steps in this workflow, held in `state`.
        val expandArgument = { expr: String -> state.getStepOutput(workflow.workflowId, expr) }
        // With no `correlationId`, the filter stays null and is passed to `receiveMessage`
        // unchanged.
        val filter = try {
            correlationId?.toValue()?.let { bodyExpander.evaluate(it, expandArgument) }
        } catch (t: Throwable) {
            consoleLog(exceptionCauseMessage(t))
            return runFailure(workflow, Result.Failure(exceptionCauseMessage(t)), state)
        }
        val receivedMessage = try {
            // A step without a timeout waits 6000 ms.
            api.receiveMessage(filter, timeout ?: 6000L)
        } catch (e: Throwable) {
            consoleLog(exceptionCauseMessage(e))
            val responseTime = System.currentTimeMillis()
            return runFailure(
                workflow,
                Result.Failure(exceptionCauseMessage(e)),
                state,
                duration = requestTime,
                responseDuration = responseTime,
            )
        }
        val responseTime = System.currentTimeMillis()
        // A receive that times out throws above; `buildPair` still accepts a missing message.
        val (requestDoc, responseDoc) = buildPair(workflow.workflowId, receivedMessage)
        return run(
            workflow,
            state,
            requestDoc,
            responseDoc,
            null,
            requestTime,
            ResponseType.Message(receivedMessage),
            responseTime,
        )
    }

    private fun buildRequestMessage(workflow: Workflow, state: WorkflowDocument): MessageValueDTO {
        val expandArgument = { expr: String -> state.getStepOutput(workflow.workflowId, expr) }
        // Without a request body, `NoBodyValue` is evaluated, so the payload is still defined.
        val payloadValue = bodyExpander.evaluate(requestBody?.resolvePayload() ?: NoBodyValue, expandArgument)
        // Each parameter is evaluated and written into the header object under its name. A merge
        // result that is not an object throws, which `sendStep` turns into a step failure.
        val headerValue = parameters.fold(JSONObjectValue()) { acc, param ->
            val value = bodyExpander.evaluate(param.value.toValue(), expandArgument)
            valueMerger.update(acc, param.name, value) as? JSONObjectValue
                ?: throw IllegalStateException("Result cannot be cast to expected type: ${JSONObjectValue::class}")
        }
        return MessageValueDTO(headerValue.jsonObject, payloadValue)
    }

    // True only for a receive step whose actions all retry this same step.
    private fun hasOnlyTerminalTransitionsFor(): Boolean {
        if (action != StepObjectAction.Receive) return false
        // An empty action list also gives true for a receive step. For example, a single onFailure
        // retry with null `workflowId` and null `stepId` gives true, while any onSuccess retry
        // gives false because it is not an `OnFailureAction`.
        return (onSuccess + onFailure).none {
            when (it.type) {
                ActionType.GOTO, ActionType.END -> true
                ActionType.RETRY -> it !is OnFailureAction || it.workflowId != null || it.stepId != null && it.stepId != stepId
            }
        }
    }

    override fun execute(workflow: Workflow, state: WorkflowDocument, settings: ArazzoSettings): ExecutionResult {
        // Failures resolving the kind or operation are reported with no request or timing data.
        val kind = try {
            apiData.parameterKind(this)
        } catch (t: Throwable) {
            val message = exceptionCauseMessage(t)
            consoleLog(message)
            return runFailure(workflow, Result.Failure(message), state)
        }
        val operation = try {
            apiData.toOperation(this)
        } catch (t: Throwable) {
            val message = exceptionCauseMessage(t)
            consoleLog(message)
            return runFailure(workflow, Result.Failure(message), state)
        }
        // Unlike the two calls above, API creation is not wrapped, so its exceptions leave `run`.
        val api = apiData.createApi(operation, kind)
        return when (action) {
            StepObjectAction.Send -> sendStep(workflow, api, state)
            StepObjectAction.Receive -> receiveStep(workflow, api, state)
        }
    }

    companion object {
        /**
         * Shared by every `AsyncStep` instance rather than created per step.
         */
        private val bodyExpander = ExpressionEvaluator()
        private val valueMerger = ValueUpdater()
    }
}

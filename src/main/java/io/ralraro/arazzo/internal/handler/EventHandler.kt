/*
 * Turns events recorded by HTTP, GraphQL, AsyncAPI and gRPC mock servers into workflow
 * interactions tied to one workflow step. Each handler is built from a workflow and a step, and
 * works out once what that step expects: a scenario, an operation, a topic or a method name.
 * toInteraction first checks an event against that expectation and returns null when it does not
 * belong to the step. A matching event becomes a WorkflowMockEvent.Interaction whose
 * workflowDocument holds the request and response as JSON. Each companion's unmatched builds an
 * interaction with "Unknown" workflow and step ids and an empty document.
 */
package io.ralraro.arazzo.internal.handler

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.arazzo.external.RequestType
import io.ralraro.arazzo.external.ResponseType
import io.ralraro.arazzo.external.WorkflowMockEvent
import io.ralraro.arazzo.internal.examples.ExampleMatcher
import io.ralraro.arazzo.internal.execution.WorkflowDocument
import io.ralraro.arazzo.internal.expression.ExpressionHelper
import io.ralraro.arazzo.internal.parser.models.step.StepObjectAction
import io.ralraro.arazzo.internal.workflow.AsyncStep
import io.ralraro.arazzo.internal.workflow.GraphQLStep
import io.ralraro.arazzo.internal.workflow.GrpcStep
import io.ralraro.arazzo.internal.workflow.HttpStep
import io.ralraro.arazzo.internal.workflow.Step2
import io.ralraro.arazzo.internal.workflow.Workflow
import io.ralraro.async.api.MessageValueDTO
import io.ralraro.async.internal.message.AsyncMessage
import io.ralraro.async.mock.AsyncMockEvent
import io.ralraro.core.HttpRequest
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.grpc.internal.stub.ActionResult
import io.ralraro.reporter.model.TestResult
import io.ralraro.stub.listener.MockEvent

/**
 * Common contract for the per-protocol handlers, where T is the event type that the matching mock
 * server emits.
 */
sealed interface EventHandler<T> {
    val workflow: Workflow
    val step: Step2

    /**
     * Returns null when the event does not match this handler's workflow and step; otherwise
     * returns an interaction labelled with the workflow and step ids.
     */
    fun toInteraction(event: T): WorkflowMockEvent.Interaction?

    data class HttpEventHandler(override val workflow: Workflow, override val step: HttpStep): EventHandler<MockEvent> {
        // Built once when the handler is constructed, so every event is compared against the same
        // expected scenario.
        private val scenario = step.apiData.scenario(step)

        override fun toInteraction(event: MockEvent): WorkflowMockEvent.Interaction? {
            if (!matches(event)) return null
            val resolvedName = ExampleMatcher.resolveExampleName(event.exampleName, workflow.workflowId, step.stepId)
            return interaction(event, workflow.workflowId, step.stepId, resolvedName)
        }

        // Both checks must pass: the example name must be accepted for this workflow and step, and
        // the event must carry a scenario. An event with a null scenario never matches.
        private fun matches(event: MockEvent): Boolean {
            if (!ExampleMatcher.matches(event.exampleName, workflow.workflowId, step.stepId)) return false
            val eventScenario = event.scenario ?: return false
            return matchesScenario(scenario, eventScenario)
        }

        // Path and method must be equal. Content type is compared only when the expected scenario
        // declares one, so a null expected type accepts any request content type.
        private fun matchesScenario(expected: Scenario, actual: Scenario): Boolean = with(expected) {
            this.path == actual.path &&
                this.method == actual.method &&
                (this.requestContentType == null || this.requestContentType == actual.requestContentType)
        }

        companion object {
            /**
             * Marks the stub result as MissingInSpec whatever the event reported, and leaves the
             * document empty because no step owns the request.
             */
            fun unmatched(event: MockEvent): WorkflowMockEvent.Interaction = WorkflowMockEvent.Interaction(
                workflow = "Unknown", step = "Unknown",
                name = "Unmatched HTTP request",
                result = event.result,
                details = event.details,
                request = RequestType.Http(event.request),
                requestTime = event.requestTime,
                response = event.response?.let { ResponseType.Http(it) },
                responseTime = event.responseTime,
                stubResult = TestResult.MissingInSpec,
                store = WorkflowDocument()
            )

            /**
             * Shared with GraphQLEventHandler, which reuses it and then adjusts the result for
             * typename-only requests.
             */
            fun interaction(
                event: MockEvent, workflowId: String,
                stepId: String, resolvedName: String?
            ): WorkflowMockEvent.Interaction {
                val document = WorkflowDocument(HttpStep.requestToJson(event.request))
                // A missing response falls back to an empty JSON object, so the merge below still
                // yields a document that holds just the request.
                val response = event.response?.let { HttpStep.responseToJson(it) } ?: JSONObjectValue()
                val interactionId = matchedMessage("Request", workflowId, stepId, resolvedName)
                return WorkflowMockEvent.Interaction(
                    workflow = workflowId, step = stepId,
                    name = interactionId, result = event.result,
                    details = event.details,
                    request = RequestType.Http(event.request),
                    requestTime = event.requestTime,
                    response = event.response?.let { ResponseType.Http(it) },
                    responseTime = event.responseTime,
                    stubResult = event.stubResult,
                    store = document.mergeWith(WorkflowDocument(response))
                )
            }
        }
    }

    /**
     * Matches GraphQL traffic, which arrives as HTTP mock events, against the step's GraphQL
     * operation and its root fields.
     */
    data class GraphQLEventHandler(override val workflow: Workflow, override val step: GraphQLStep): EventHandler<MockEvent> {
        private val operation = step.apiData.resolveOperation(step)

        override fun toInteraction(event: MockEvent): WorkflowMockEvent.Interaction? {
            if (!matches(event)) return null
            val interaction = HttpEventHandler.interaction(event, workflow.workflowId, step.stepId, operationName(event))
            // Uses the same condition as the first branch of matches, so this is true only for a
            // matched typename-only request.
            val typenameMatch = (event.scenario == null && event.exampleName == null)
            // These requests have no scenario or example to validate against, so both results are
            // forced to success.
            if (typenameMatch) return interaction.copy(result = Result.Success(), stubResult = TestResult.Success)
            return interaction
        }

        private fun matches(event: MockEvent): Boolean {
            // Typename-only requests carry neither a scenario nor an example name
            if (event.scenario == null && event.exampleName == null) {
                // The marker is read from the response headers, not the request, and must be
                // exactly the string "true".
                val isTypenameOnly = event.response?.getHeader("X-Ralraro-GraphQL-Typename-Only") == "true"
                if (!isTypenameOnly) return false
                if (!event.request.method.equals("POST", ignoreCase = true)) return false
                if (event.request.path != "/graphql") return false
                // Prefers the request as it was before any pre-hook changed it. The query text
                // must equal the operation document exactly, character for character.
                val requestQuery = extractQuery(effectiveRequest(event))
                return requestQuery == operation.document
            }
            // Named examples match only after the root-field suffix is removed, so ExampleMatcher
            // sees the base example name.
            val cleaned = stripExampleSuffix(event) ?: return false
            return ExampleMatcher.matches(cleaned, workflow.workflowId, step.stepId)
        }

        private fun operationName(event: MockEvent): String? {
            val cleaned = stripExampleSuffix(event) ?: return null
            return ExampleMatcher.resolveExampleName(cleaned, workflow.workflowId, step.stepId)
        }

        // Example names end with "_<root field name>" of the matching root field
        private fun stripExampleSuffix(event: MockEvent): String? {
            val scenario = event.scenario ?: return null
            val exampleName = event.exampleName ?: return null
            // The first root field whose scenario name matches and whose name ends the example
            // name is used. For example, "login_user" with root field "user" becomes "login". If
            // no field fits, the result is null and the event is rejected.
            val field = operation.rootFields.find { root ->
                root.scenario.name == scenario.name && exampleName.endsWith("_${root.fieldName}")
            } ?: return null
            return exampleName.removeSuffix("_${field.fieldName}")
        }

        private fun effectiveRequest(event: MockEvent): HttpRequest =
            (event.preHookRequest?.originalValue as HttpRequest?) ?: event.request

        private fun extractQuery(request: HttpRequest): String? {
            // A body that is not a JSON object, or a "query" that is missing or not a string,
            // yields null.
            val body = request.body as? JSONObjectValue ?: return null
            val queryValue = body.jsonObject["query"] as? StringValue ?: return null
            return queryValue.string
        }
    }

    /**
     * Matches AsyncAPI mock messages by direction, channel address and optional operation id.
     */
    data class AsyncEventHandler(override val workflow: Workflow, override val step: AsyncStep): EventHandler<AsyncMockEvent> {
        private val operation = step.apiData.toOperation(step)

        override fun toInteraction(event: AsyncMockEvent): WorkflowMockEvent.Interaction? {
            if (!matches(event)) return null
            val resolvedName = ExampleMatcher.resolveExampleName(event.exampleName, workflow.workflowId, step.stepId)
            // A Send step records only the request payload and a Receive step records only the
            // response payload. The other side adds an empty JSON object to the merge.
            val document = payloadOf(step.action == StepObjectAction.Send) { requestPayload(event) }
                .mergeWith(payloadOf(step.action == StepObjectAction.Receive) { responsePayload(event) })
            return WorkflowMockEvent.Interaction(
                workflow = workflow.workflowId,
                step = step.stepId,
                name = matchedMessage("Message", workflow.workflowId, step.stepId, resolvedName),
                result = event.result,
                details = event.details,
                request = RequestType.Message(messageOf(event.request)),
                requestTime = event.requestTime,
                response = event.response?.let { ResponseType.Message(messageOf(it)) },
                responseTime = event.responseTime,
                stubResult = event.stubResult,
                store = document
            )
        }

        private fun requestPayload(event: AsyncMockEvent): JSONObjectValue = messageOf(event.request).toValue()
        private fun responsePayload(event: AsyncMockEvent): JSONObjectValue? = event.response?.let { messageOf(it).toValue() }

        /**
         * Not applicable gives a document wrapping an empty object. Applicable but with a null
         * payload gives a default-constructed document instead.
         */
        private fun payloadOf(isApplicable: Boolean, payload: () -> JSONObjectValue?): WorkflowDocument {
            return when {
                !isApplicable -> WorkflowDocument(JSONObjectValue())
                else -> payload()?.let(::WorkflowDocument) ?: WorkflowDocument()
            }
        }

        private fun matches(event: AsyncMockEvent): Boolean {
            if (!ExampleMatcher.matches(event.exampleName, workflow.workflowId, step.stepId)) return false
            // This is exhaustive over Send and Receive, so adding a new action value makes this
            // stop compiling until it is handled here.
            return when (step.action) {
                StepObjectAction.Send -> matchesSend(event)
                StepObjectAction.Receive -> matchesReceive(event)
            }
        }

        private fun matchesReceive(event: AsyncMockEvent): Boolean {
            // For Receive, the event's own action must equal the step's action, and the channel
            // must be the opposite operation's topic. A null oppositeDTO matches only a null
            // channel address.
            val action = StepObjectAction.fromValue(event.channelDto.action.value)
            val channel = event.channelDto
            val oppositeDTO = operation.oppositeDTO
            return step.action == action &&
                channel.channelAddress == oppositeDTO?.topic &&
                (step.operationId == null || step.operationId == channel.operationId)
        }

        private fun matchesSend(event: AsyncMockEvent): Boolean {
            // For Send, the event's action is reversed before the comparison, and the channel must
            // be the operation's own topic. In both cases a null step operationId accepts any
            // operation.
            val action = StepObjectAction.fromValue(event.channelDto.action.opposite().value)
            val channel = event.channelDto
            return step.action == action &&
                channel.channelAddress == operation.topic &&
                (step.operationId == null || step.operationId == channel.operationId)
        }

        companion object {
            // The message as the workflow sees it: its headers and its payload as the schema reads it.
            private fun messageOf(message: AsyncMessage?): MessageValueDTO =
                message?.let { MessageValueDTO(it, it.payload()) } ?: MessageValueDTO(emptyMap(), NullValue)

            /**
             * Unlike the HTTP variant, this keeps the event's own stubResult rather than forcing
             * MissingInSpec.
             */
            fun unmatched(event: AsyncMockEvent): WorkflowMockEvent.Interaction = WorkflowMockEvent.Interaction(
                workflow = "Unknown", step = "Unknown",
                name = "Unmatched AsyncAPI message",
                result = event.result,
                details = event.details,
                request = RequestType.Message(messageOf(event.request)),
                requestTime = event.requestTime,
                response = event.response?.let { ResponseType.Message(messageOf(it)) },
                responseTime = event.responseTime,
                stubResult = event.stubResult,
                store = WorkflowDocument()
            )
        }
    }

    /**
     * Matches gRPC stub results by example name and RPC method name.
     */
    data class GrpcEventHandler(override val workflow: Workflow, override val step: GrpcStep): EventHandler<ActionResult> {
        /**
         * Reduced to the method name once at construction, because matching compares only that.
         */
        private val operationName = step.apiData.protoReference().methodName()

        override fun toInteraction(event: ActionResult): WorkflowMockEvent.Interaction? {
            // The clock is read before matching and taken as the response time. The request time
            // is derived backwards: at 10000 ms with a duration of 250, the request is stamped
            // 9750.
            val currentTimeMillis = System.currentTimeMillis()
            if (!matches(event)) return null
            val exampleName = event.scenario().source().stub().example()?.name()
            val resolvedName = ExampleMatcher.resolveExampleName(exampleName, workflow.workflowId, step.stepId)
            // A missing request body becomes an empty string, which parseJson treats as "{}", so
            // the request is never null.
            val requestJson = event.requestBody() ?: ""
            val request = RequestType.Grpc(parseJson(requestJson))
            val response = responseFor(event)
            // Unlike the HTTP handler, which merges request and response, this nests them under
            // "request" and "response" keys of one object.
            val combined = JSONObjectValue(mapOf("request" to request.toValue(), "response" to response.toValue()))
            val document = WorkflowDocument(combined)
            val interactionId = matchedMessage("RPC request", workflow.workflowId, step.stepId, resolvedName)
            return WorkflowMockEvent.Interaction(
                workflow = workflow.workflowId,
                step = step.stepId,
                name = interactionId,
                result = event.matchResult(),
                details = event.matchResult().reportString(),
                request = request,
                requestTime = (currentTimeMillis - event.duration),
                response = response,
                responseTime = currentTimeMillis,
                stubResult = event.result,
                store = document
            )
        }

        private fun matches(event: ActionResult): Boolean {
            val exampleName = event.scenario().source().stub().example()?.name()
            if (!ExampleMatcher.matches(exampleName, workflow.workflowId, step.stepId)) return false
            // Both the example-name check and an exact method-name match are required.
            return event.scenario().methodName() == operationName
        }

        companion object {
            /**
             * Blank input is replaced with "{}" before parsing. Parsed JSON is turned into a
             * Ralraro Value through ExpressionHelper.
             */
            private fun parseJson(json: String): Value = ExpressionHelper.toValue(ObjectMapper().readValue(json.ifBlank { "{}" }, Any::class.java))

            private fun responseFor(event: ActionResult): ResponseType.Grpc {
                // A body is parsed only when the status code is 0, which is OK in gRPC. Any other
                // status, or a missing body, gives NullValue, and the status is still attached.
                val body = if (event.status().code() == 0) event.responseBody()?.let(::parseJson) ?: NullValue else NullValue
                return ResponseType.Grpc(body, event.status())
            }

            /**
             * Uses the same timestamp scheme as toInteraction, with MissingInSpec as the stub
             * result and an empty document.
             */
            fun unmatched(event: ActionResult): WorkflowMockEvent.Interaction {
                val currentTimeMillis = System.currentTimeMillis()
                return WorkflowMockEvent.Interaction(
                    workflow = "Unknown", step = "Unknown",
                    name = "Unmatched RPC request",
                    result = event.matchResult(),
                    details = event.matchResult().reportString(),
                    request = RequestType.Grpc(parseJson(event.requestBody() ?: "")),
                    requestTime = (currentTimeMillis - event.duration),
                    response = responseFor(event),
                    responseTime = currentTimeMillis,
                    stubResult = TestResult.MissingInSpec,
                    store = WorkflowDocument()
                )
            }
        }
    }
}

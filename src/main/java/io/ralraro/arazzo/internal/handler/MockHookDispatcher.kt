/*
 * Routes mock-server events from HTTP, GraphQL, async and gRPC listeners to the registered
 * workflow hooks. At construction it gathers the resolver's steps and each dependency's resolved
 * workflow, then builds one handler per non-workflow step. Each event is offered only to handlers
 * of its own kind. Every non-null result is sent to all hooks as an Interaction, and when none
 * applies, an unmatched interaction is sent instead.
 */
package io.ralraro.arazzo.internal.handler

import io.ralraro.arazzo.external.WorkFlowMockHook
import io.ralraro.arazzo.external.WorkflowMockEvent
import io.ralraro.arazzo.external.onEachListener
import io.ralraro.arazzo.internal.workflow.AsyncStep
import io.ralraro.arazzo.internal.workflow.GraphQLStep
import io.ralraro.arazzo.internal.workflow.GrpcStep
import io.ralraro.arazzo.internal.workflow.HttpStep
import io.ralraro.arazzo.internal.workflow.WorkflowResolver
import io.ralraro.arazzo.internal.workflow.WorkflowStep
import io.ralraro.async.mock.AsyncMockEvent
import io.ralraro.grpc.stub.listener.ActionResult
import io.ralraro.stub.listener.MockEvent

internal class MockHookDispatcher(
    workflowResolver: WorkflowResolver,
    val hooks: List<WorkFlowMockHook>
): CombinedMockListener {
    /**
     * Holds the resolver's own steps followed by each dependency's resolved workflow, each once (a
     * dependency can be a workflow of the same document); the handler setup below reads the steps
     * of each element.
     */
    private val workflowIds = (workflowResolver.steps + workflowResolver.dependencies.map { it.workflow }).distinct()
    private val handlers : List<EventHandler<*>> = workflowIds.flatMap { workflow ->
        workflow.steps.mapNotNull {
            // WorkflowStep entries map to null and get no handler, so only HTTP, async, gRPC and
            // GraphQL steps can match events.
            when (it)  {
                is HttpStep -> EventHandler.HttpEventHandler(workflow, it)
                is AsyncStep -> EventHandler.AsyncEventHandler(workflow, it)
                is GrpcStep -> EventHandler.GrpcEventHandler(workflow, it)
                is GraphQLStep -> EventHandler.GraphQLEventHandler(workflow, it)
                is WorkflowStep -> null
            }
        }
    }

    override fun onRespond(data: MockEvent) {
        // Only HTTP and GraphQL handlers receive a MockEvent; null results are dropped.
        val handles = handlers.mapNotNull {
            when (it) {
                is EventHandler.HttpEventHandler -> it.toInteraction(data)
                is EventHandler.GraphQLEventHandler -> it.toInteraction(data)
                else -> null
            }
        }
        // No handler matched, or a request tied to no scenario or example matched several: fall back.
        val isNotSpecific = data.scenario == null && data.exampleName == null
        // For example, an event with no scenario and no example name that two handlers match
        // yields a single unmatched interaction, but if a scenario is set, both matches are
        // dispatched.
        if (handles.isEmpty() || (isNotSpecific && handles.size > 1)) {
            return dispatchInteraction(EventHandler.HttpEventHandler.unmatched(data))
        }
        handles.forEach(::dispatchInteraction)
    }

    override fun onEvent(event: AsyncMockEvent) {
        val handles = handlers.mapNotNull { (it as? EventHandler.AsyncEventHandler)?.toInteraction(event) }
        // Unlike onRespond, every async match is dispatched, with no check for several matches.
        if (handles.isNotEmpty()) return handles.forEach(::dispatchInteraction)
        dispatchInteraction(EventHandler.AsyncEventHandler.unmatched(event))
    }

    override fun onExchange(event: ActionResult) {
        val handles = handlers.mapNotNull { (it as? EventHandler.GrpcEventHandler)?.toInteraction(event) }
        if (handles.isNotEmpty()) return handles.forEach(::dispatchInteraction)
        dispatchInteraction(EventHandler.GrpcEventHandler.unmatched(event))
    }

    private fun dispatchInteraction(interaction: WorkflowMockEvent.Interaction) {
        // Sends one interaction to every hook through onEachListener.
        hooks.onEachListener {
            notifyHook(interaction, it)
        }
    }

    private fun notifyHook(interaction: WorkflowMockEvent.Interaction, hook: WorkFlowMockHook) {
        hook.onEvent(interaction)
    }
}

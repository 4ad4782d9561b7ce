/*
 * Forwards workflow mock hook events and diagrams into the session store as JSON messages under
 * sessionKey. onEvent first gives every event to the added listeners. It then drops events whose
 * representation the DataMatcher does not hold, and for the rest builds an ArazzoMockServerEvent
 * carrying coverage and result labels. onDiagram registers the diagram under this mockId before
 * publishing a diagram event. Each publish and stop launches its own coroutine on scope, so
 * callers never wait for the store write.
 */
package io.ralraro.studio.internal.core.studio.mock

import io.ralraro.arazzo.external.WorkFlowMockHook
import io.ralraro.arazzo.external.WorkflowMockEvent
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.model.TestResult
import io.ralraro.studio.internal.core.studio.session.MessageType
import io.ralraro.studio.internal.core.studio.session.DiagramRegistry
import io.ralraro.studio.internal.core.studio.session.MockMessage
import io.ralraro.studio.internal.core.studio.session.SessionStore
import io.ralraro.studio.internal.core.studio.session.mock.MockSession
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import io.ralraro.studio.internal.core.studio.dto.mock.ArazzoMockDiagramEvent
import io.ralraro.studio.internal.core.studio.dto.mock.ArazzoMockServerEvent
import io.ralraro.studio.internal.core.studio.dto.mock.MockData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The scope defaults to an IO-dispatched scope that runs its saves one at a time in launch order
 * and can be replaced through the constructor;
 * listeners defaults to a new empty list that addListener appends to.
 */
class WorkflowMockListener(
    override val mockId: String,
    private val store: SessionStore,
    private val diagramRegistry: DiagramRegistry,
    private val dataMatcher: DataMatcher,
    private val sessionKey: String,
    private val listeners: MutableList<(MockData, DataRepresentation) -> Unit> = mutableListOf(),
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))
) : WorkFlowMockHook, MockSession {

    /**
     * encodeDefaults makes properties left at their default values still appear in the JSON, so
     * every message carries all its fields.
     */
    private val json = Json {
        encodeDefaults = true
    }

    fun addListener(listener: (MockData, DataRepresentation) -> Unit) {
        this.listeners.add(listener)
    }

    override fun onEvent(event: WorkflowMockEvent) {
        val representation = DataRepresentation.ArazzoApiDataRepresentation(event.workflow, event.step)
        // Listeners run before the registration check, so they also see events that are never
        // published.
        listeners.forEach { listener ->
            listener(MockData.from(event), representation)
        }
        // Returning here skips building and publishing the server event; listeners have already
        // been called.
        if (this.isUnregistered(event, representation)) return;
        val serverEvent = ArazzoMockServerEvent(
            arazzoFile = event.workflow,
            flow = event.step,
            coverageStatus = coverageStatus(event),
            id = this.dataMatcher.idOf(representation),
            result = resultName(event)
        )

        with(json) {
            this@WorkflowMockListener.publish(
                MockMessage(
                    mockId, MessageType.DATA, json.encodeToString(serverEvent)
                )
            )
        }
    }

    override fun onDiagram(flowName: String, diagram: String) {
        // The diagram is stored keyed by mockId and flowName and passed through an identity
        // function.
        this.diagramRegistry.register(this.mockId, flowName, diagram, { it })
        val diagramEvent: ArazzoMockDiagramEvent =
            ArazzoMockDiagramEvent(
                arazzoFile = flowName,
            )
        with(json) {
            this@WorkflowMockListener.publish(
                MockMessage(
                    mockId, MessageType.DATA, json.encodeToString(diagramEvent)
                )
            )
        }
    }

    /**
     * An Interaction with stubResult MissingInSpec maps to MISSING_IN_SPEC, any other Interaction
     * to COVERED, and every non-Interaction event to "Observed".
     */
    private fun coverageStatus(event: WorkflowMockEvent): String {
        return when (event) {
            is WorkflowMockEvent.Interaction -> when (event.stubResult) {
                TestResult.MissingInSpec -> CoverageStatus.MISSING_IN_SPEC.value
                else -> CoverageStatus.COVERED.value
            }

            else -> "Observed"
        }
    }

    /**
     * For example, an Interaction whose stubResult is an enum constant named Success yields
     * "Success"; MissingInSpec becomes "Failed", and non-Interaction events yield "total".
     */
    private fun resultName(event: WorkflowMockEvent): String {
        return when (event) {
            is WorkflowMockEvent.Interaction -> when (event.stubResult) {
                TestResult.MissingInSpec -> "Failed"
                else -> (event.stubResult as Enum<*>).name
            }

            else -> "total"
        }
    }

    // Events of the "Unknown" workflow are always published; others only when the matcher knows them.
    private fun isUnregistered(
        event: WorkflowMockEvent,
        representation: DataRepresentation
    ): Boolean {
        if (event.workflow == "Unknown") return false
        // The lookup uses equality on the whole representation, so the workflow and step must both
        // match.
        return this.dataMatcher.find { it == representation } == null
    }

    override fun publish(message: MockMessage) {
        scope.launch {
            store.save(sessionKey, message)
        }
    }

    /**
     * The END message is saved through the same async path as data messages.
     */
    override fun stop() {
        scope.launch {
            store.save(
                sessionKey,
                MockMessage(
                    mockId,
                    MessageType.END,
                    "Mock stopped",
                )
            )
        }
    }


}

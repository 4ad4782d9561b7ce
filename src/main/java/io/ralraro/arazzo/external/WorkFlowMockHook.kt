/* Listener for an arazzo mock: each mock event, and the diagram drawn for a finished flow. */
package io.ralraro.arazzo.external

interface WorkFlowMockHook {
    fun onEvent(event: WorkflowMockEvent)
    fun onDiagram(flowName: String, diagram: String) {}
}

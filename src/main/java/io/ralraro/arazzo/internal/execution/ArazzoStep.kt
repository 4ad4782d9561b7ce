/*
 * One named input scenario for a run: the inputs per workflow and the optional input assertion
 * per workflow. Built from the inputs file through InputContext, whose scenario-name parsing it uses.
 */
package io.ralraro.arazzo.internal.execution

import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

data class ArazzoStep(
    val name: String,
    val workflowToValues: Map<String, Map<String, Value>> = emptyMap(),
    val workflowToSpecs: Map<String, InputAssert> = emptyMap(),
) {
    val inputs: Map<String, Map<String, Value>> get() = workflowToValues
    val scenarioName: String get() = name
    val sourcePath: String get() = name

    fun basePath(): String = name
    fun valuesFor(workflow: String): Map<String, Value> = workflowToValues[workflow].orEmpty()
    fun inputsFor(workflow: String): Map<String, Value> = valuesFor(workflow)
    fun specFor(workflow: String): InputAssert? = workflowToSpecs[workflow]
    fun inputAssertFor(workflow: String): InputAssert? = specFor(workflow)
    fun findInputAssert(workflowId: String): InputAssert? = specFor(workflowId)
    fun resultFor(workflow: String): InputAssert? = specFor(workflow)

    fun toContextValue(): JSONObjectValue = InputContext(name, workflowToValues, workflowToSpecs).toJsonObject()

    companion object {
        fun fromJson(workflow: String, context: String, value: JSONObjectValue): ArazzoStep =
            InputContext.of(workflow, context, value).let { ArazzoStep(it.contextName, it.workflowInputs, it.workflowAssertions) }

        internal fun parseScenarioName(scenario: String): InputAssertionPath = InputContext.parseFlow(scenario)
    }
}

/*
 * The partial request/response example of one step within one input context. Setters return an
 * updated copy; toExamples turns it into named mock examples.
 */
package io.ralraro.arazzo.internal.examples

import io.ralraro.arazzo.internal.workflow.ParameterLocation
import io.ralraro.arazzo.internal.workflow.Step2
import io.ralraro.core.value.Value

interface ExampleBatch<out T : Step2> {
    val step: T
    val contextName: String
    val requestBody: Value
    val responseBody: Value

    fun toExamples(name: String): List<StepExample<T>>
    fun setRequestBody(value: Value): ExampleBatch<T>
    fun setRequestParameter(name: String, value: Value, location: ParameterLocation): ExampleBatch<T>
    fun setResponseBody(value: Value): ExampleBatch<T>
    fun setResponseParameter(name: String, value: Value, location: ParameterLocation): ExampleBatch<T>
}

/* Stand-in for the outside library io.ralraro.core.examples.preprocessor: written from this project's callers, called
 * members only. A preprocessor rewrites an example's raw fields before the example is used; the example loader finds
 * the preprocessors registered under META-INF/services and runs the raw fields through each in turn. */
package io.ralraro.core.examples.preprocessor

import io.ralraro.core.Result
import io.ralraro.core.value.Value
import java.util.ServiceLoader

interface ExamplePreProcessor {
    fun process(rawData: Map<String, Value>, filePath: String?): ExamplePreProcessResult

    companion object {
        /** What the example loader does with a raw example: every registered preprocessor, in turn, results combined. */
        fun processAll(rawData: Map<String, Value>, filePath: String?): ExamplePreProcessResult =
            ServiceLoader.load(ExamplePreProcessor::class.java).fold(ExamplePreProcessResult(Result.Success(), rawData)) { acc, p ->
                val next = p.process(acc.data, filePath)
                ExamplePreProcessResult(Result.fromResults(listOf(acc.result, next.result)), next.data, acc.attributes + next.attributes)
            }
    }
}

data class ExamplePreProcessResult(
    val result: Result,
    val data: Map<String, Value>,
    val attributes: PreProcessorAttributes = PreProcessorAttributes.empty,
)

/** Typed values that preprocessors hand on with an example, each under its own key. */
class PreProcessorAttributes private constructor(private val values: Map<Key<*>, Any?>) {
    interface Key<T>

    fun <T> put(key: Key<T>, value: T): PreProcessorAttributes = PreProcessorAttributes(values + (key to value))

    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: Key<T>): T? = values[key] as T?

    operator fun plus(other: PreProcessorAttributes): PreProcessorAttributes = PreProcessorAttributes(values + other.values)

    companion object {
        val empty = PreProcessorAttributes(emptyMap())
    }
}

/*
 * What the validator knows while it walks a workflow: the patterns (and bound input values) reachable
 * by dotted keys such as workflows.<id>.inputs.x or steps.<id>.outputs.y, the resolver to match with,
 * and which step outputs later steps of the current workflow use.
 */
package io.ralraro.arazzo.internal.validation2

import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

data class EvaluationContext(
    val resolver: Resolver = Resolver(),
    val jsonObject: Pattern = JSONObjectPattern(),
    private val bindings: Map<String, Pattern> = emptyMap(),
    private val values: Map<String, Value> = emptyMap(),
    private val usedOutputs: (String) -> Set<String> = { emptySet() },
) {
    fun merge(other: EvaluationContext): EvaluationContext = copy(
        resolver = resolver.copy(newPatterns = resolver.newPatterns + other.resolver.newPatterns),
        jsonObject = (jsonObject as? JSONObjectPattern)?.let { mine ->
            (other.jsonObject as? JSONObjectPattern)?.let { mine.copy(pattern = mine.pattern + it.pattern) }
        } ?: other.jsonObject,
        bindings = bindings + other.bindings,
        values = values + other.values,
        usedOutputs = { usedOutputs(it) + other.usedOutputs(it) }
    )

    fun withPattern(key: String, pattern: Pattern): EvaluationContext = copy(bindings = bindings + (key to pattern))

    internal fun forWorkflow(workflowId: String, dependencies: StepDependencies): EvaluationContext =
        copy(usedOutputs = dependencies::dependenciesOf)

    /** Binds each workflow's input values under workflows.<id>.inputs. */
    fun withInputs(inputs: Map<String, Map<String, Value>>): EvaluationContext =
        copy(values = values + inputs.map { (id, v) -> "workflows.$id.inputs" to JSONObjectValue(v) })

    /** The outputs among [keys] that later steps read from step [stepId]. */
    fun referencedOutputs(stepId: String, keys: Set<String>): Set<String> =
        usedOutputs(stepId).intersect(keys)

    fun resolvePattern(key: String): Pattern {
        val (prefix, found) = bindings.entries.filter { key == it.key || key.startsWith(it.key + ".") }
            .maxByOrNull { it.key.length }?.let { it.key to it.value } ?: ("" to jsonObject)
        return key.removePrefix(prefix).split('.').filter { it.isNotEmpty() }.fold(found) { pattern, segment ->
            when (val p = resolver.newPatterns[pattern.typeAlias ?: ""] ?: pattern) {
                is JSONObjectPattern -> p.pattern[segment] ?: p.pattern["$segment?"]
                is ListPattern -> p.pattern.takeIf { segment.toIntOrNull() != null }
                else -> null
            } ?: throw ContractException("Could not resolve '$key': no '$segment' in the context")
        }
    }

    /** A bound value at [key] if there is one, else a value generated from the pattern there. */
    fun lookup(key: String): Value {
        val entry = values.entries.filter { key == it.key || key.startsWith(it.key + ".") }.maxByOrNull { it.key.length }
            ?: return resolvePattern(key).generate(resolver)
        return key.removePrefix(entry.key).split('.').filter { it.isNotEmpty() }.fold(entry.value) { value, segment ->
            when (value) {
                is JSONObjectValue -> value.jsonObject[segment]
                is JSONArrayValue -> segment.toIntOrNull()?.let { value.list.getOrNull(it) }
                else -> null
            } ?: return resolvePattern(key).generate(resolver)
        }
    }

    /** Checks [value] against the pattern the context holds at [key]. */
    fun checkValue(key: String, value: Value): Result =
        runCatching { resolvePattern(key).matches(value, resolver) }.getOrElse { Result.Failure(it.message ?: "$it") }.breadCrumb(key)

    /** Checks a request payload against [pattern], first replacing each $-expression with a value from the context. */
    fun validatePayload(payload: Any?, pattern: Pattern): Result = runCatching {
        val value = when (payload) {
            is Value -> payload
            is ArazzoValue -> payload.toValue()
            else -> StringValue(payload.toString())
        }
        pattern.matches(substitute(value), resolver)
    }.getOrElse { Result.Failure(it.message ?: "$it") }

    private fun substitute(value: Value): Value = when (value) {
        is JSONObjectValue -> JSONObjectValue(value.jsonObject.mapValues { substitute(it.value) })
        is JSONArrayValue -> JSONArrayValue(value.list.map(::substitute))
        is StringValue -> if (value.string.startsWith("$")) lookup(value.string.removePrefix("$")) else value
        else -> value
    }
}

/*
 * What the validator knows while it walks a workflow: the patterns (and bound input values) reachable
 * by runtime-expression paths such as workflows.<id>.inputs.x, steps.<id>.outputs.y#/id or
 * response.body#/items/0, the resolver to match with, and the scope that qualifies bare steps,
 * inputs and outputs paths with the current workflow and knows which step outputs later steps use.
 */
package io.ralraro.arazzo.internal.validation2

import io.ralraro.arazzo.internal.criteria.evaluation.MatchMarker
import io.ralraro.arazzo.internal.expression.PathSegment2
import io.ralraro.arazzo.internal.expression.evaluation.ExpressionEvaluator
import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.support.matching.HeaderMatcher
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

data class EvaluationContext(
    val resolver: Resolver = Resolver(),
    val jsonObject: Pattern = JSONObjectPattern(),
    private val bindings: Map<String, Pattern> = emptyMap(),
    private val values: Map<String, Value> = emptyMap(),
    private val scope: Scope = Scope.Global,
) {
    fun merge(other: EvaluationContext): EvaluationContext = copy(
        resolver = resolver.copy(newPatterns = resolver.newPatterns + other.resolver.newPatterns),
        jsonObject = mergePatterns(jsonObject, other.jsonObject),
        bindings = bindings + other.bindings,
        values = values + other.values,
    )

    fun withPattern(key: String, pattern: Pattern): EvaluationContext = copy(bindings = bindings + (keyOf(key) to pattern))

    fun forWorkflow(workflowId: String, dependencies: StepDependencies): EvaluationContext =
        copy(scope = Scope.Workflow(workflowId, dependencies))

    /** Binds each workflow's input values under workflows.<id>.inputs. */
    fun withInputs(inputs: Map<String, Map<String, Value>>): EvaluationContext =
        copy(values = values + inputs.map { (id, v) -> keyOf("workflows.$id.inputs") to JSONObjectValue(v) })

    /** The outputs among [keys] that later steps of the current workflow read from step [stepId]. */
    fun referencedOutputs(stepId: String, keys: Set<String>): Set<String> =
        ((scope as? Scope.Workflow)?.outputUsageIndex?.dependenciesOf(stepId).orEmpty()).intersect(keys)

    /** The pattern at [key]: below the longest bound path that starts it, else below the root pattern. */
    fun resolvePattern(key: String): Pattern {
        val segments = segmentsOf(key)
        val (boundLength, found) = longestPrefix(bindings, segments) ?: (0 to jsonObject)
        return matcher.resolvePattern(found, resolver, segments.drop(boundLength))
    }

    /** A bound value at [key] if there is one, else a value generated from the pattern there. */
    fun lookup(key: String): Value {
        val segments = segmentsOf(key)
        val (boundLength, found) = longestPrefix(values, segments) ?: return resolvePattern(key).generate(resolver)
        return segments.drop(boundLength).fold(found) { value, segment ->
            when {
                value is JSONObjectValue && segment is PathSegment2.KeySegment -> value.jsonObject[segment.key]
                value is JSONArrayValue && segment is PathSegment2.IndexSegment -> value.list.getOrNull(segment.index)
                else -> null
            } ?: return resolvePattern(key).generate(resolver)
        }
    }

    /**
     * Checks that [key] leads somewhere and that the pattern there accepts [value] (a Value, a plain
     * value a criterion pins, or a MatchMarker, which only needs the path).
     */
    fun checkValue(key: String, value: Any?): Result = runCatching {
        val pattern = resolvePattern(key)
        when (value) {
            is MatchMarker -> Result.Success()
            is Value -> pattern.matches(value, resolver)
            else -> pattern.matches(ArazzoValue.from(value).toValue(), resolver)
        }
    }.getOrElse { Result.Failure(it.message ?: "$it") }.breadCrumb(key)

    /** Checks a request payload against [pattern], first replacing each $-expression with a value from the context. */
    fun validatePayload(payload: Any?, pattern: Pattern): Result = runCatching {
        val value = when (payload) {
            is Value -> payload
            is ArazzoValue -> payload.toValue()
            else -> ArazzoValue.from(payload).toValue()
        }
        pattern.matches(evaluator.evaluate(value, ::lookup), resolver)
    }.getOrElse { Result.Failure(it.message ?: "$it") }

    private fun keyOf(key: String): String = PathSegment2.canonicalize(scope.resolve(key.trim()))

    private fun segmentsOf(key: String): List<PathSegment2> = PathSegment2.PathParser.parse(keyOf(key))

    private fun <V> longestPrefix(entries: Map<String, V>, segments: List<PathSegment2>): Pair<Int, V>? =
        (segments.size downTo 1).firstNotNullOfOrNull { size ->
            entries[segments.take(size).mapIndexed { i, segment -> segment.render(first = i == 0) }.joinToString("")]?.let { size to it }
        }

    private companion object {
        val matcher = HeaderMatcher()
        val evaluator = ExpressionEvaluator()

        // Object patterns are merged key by key, so two workflows' inputs under "workflows" both stay.
        fun mergePatterns(mine: Pattern, other: Pattern): Pattern {
            if (mine !is JSONObjectPattern || other !is JSONObjectPattern) return other
            val merged = LinkedHashMap(mine.pattern)
            other.pattern.forEach { (key, pattern) -> merged[key] = merged[key]?.let { mergePatterns(it, pattern) } ?: pattern }
            return mine.copy(pattern = merged)
        }
    }
}

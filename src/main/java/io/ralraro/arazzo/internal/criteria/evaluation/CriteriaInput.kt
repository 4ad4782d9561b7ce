/*
 * The inputs a criterion is evaluated against. CriteriaInput holds actual values keyed by runtime
 * expression or path; a PatternRequest asks for the constraints a generated value must meet.
 * CriteriaContext supplies values the input lacks, such as $inputs or $steps references.
 */
package io.ralraro.arazzo.internal.criteria.evaluation

import io.ralraro.arazzo.internal.expression.PathSegment2
import io.ralraro.arazzo.internal.expression.evaluation.ContextEvaluatorBase
import io.ralraro.arazzo.internal.expression.evaluation.EvaluationResult

open class CriteriaInput(val parameters: Map<String, Any?> = emptyMap()) {
    /** The value at the subject path: a whole key first, else a key prefix then nested maps/lists. */
    fun lookup(subject: String, context: CriteriaContext): Any? {
        val segments = PathSegment2.PathParser.parse(subject)
        for (size in segments.size downTo 1) {
            val key = PathSegment2.canonicalize(segments.take(size).mapIndexed { i, s -> s.render(i == 0) }.joinToString(""))
            val found = listOf(key, "$$key").firstOrNull { it in parameters } ?: continue
            return segments.drop(size).fold(parameters[found]) { current, segment ->
                when {
                    segment is PathSegment2.KeySegment && current is Map<*, *> -> current[segment.key]
                    segment is PathSegment2.IndexSegment && current is List<*> -> current.getOrNull(segment.index)
                    else -> null
                }
            }
        }
        return when (val result = context.contextLookup?.at("$$subject")) {
            is EvaluationResult.Success -> result.value
            else -> null
        }
    }
}

class CriteriaContext(val contextLookup: ContextEvaluatorBase? = null)

/*
 * The criterion tree. Against a CriteriaInput each comparison yields "$subject" -> Result; against
 * a PatternRequest it yields "$subject" -> the value (or MatchMarker) a generated value must hold.
 * Negation turns operators to their inverse and swaps AND with OR.
 */
package io.ralraro.arazzo.internal.criteria.evaluation

import io.ralraro.arazzo.internal.criteria.ComparisonOperator
import io.ralraro.arazzo.internal.criteria.Criterion
import io.ralraro.arazzo.internal.criteria.evaluation.request.PatternRequest
import io.ralraro.core.Result

internal class ValueCriterion<T>(val subject: String, val op: ComparisonOperator<T>, val expected: T) : Criterion {
    override fun negate(): Criterion = ValueCriterion(subject, op.inverse(), expected)

    override fun evaluate(input: CriteriaInput, context: CriteriaContext): Map<String, Any?> {
        val value = op.normalize(expected)
        if (input is PatternRequest) {
            return when (val evaluation = op.toExpression(value)) {
                is Evaluation.Pin -> mapOf("$$subject" to evaluation.value)
                Evaluation.Open -> emptyMap()
            }
        }
        val actual = input.lookup(subject, context)
        val result = if (op.predicate(value)(actual)) Result.Success()
        else Result.Failure("Expected \$$subject ${op.symbol} $expected, but it was $actual")
        return mapOf("$$subject" to result)
    }

    override fun toString(): String = "\$$subject ${op.symbol} $expected"
}

internal class CompositeResult(val operands: List<Criterion>, val mode: CombineMode) : Criterion {
    enum class CombineMode { AND, OR }

    override fun negate(): Criterion =
        CompositeResult(operands.map { it.negate() }, if (mode == CombineMode.AND) CombineMode.OR else CombineMode.AND)

    override fun evaluate(input: CriteriaInput, context: CriteriaContext): Map<String, Any?> {
        val results = operands.map { it.evaluate(input, context) }
        // An OR holds through its first operand that holds; as a pattern request that is the first.
        if (mode == CombineMode.OR) results.firstOrNull { r -> r.values.none { it is Result.Failure } }?.let { return it }
        // A failure on a subject is kept over a later success on the same subject.
        return results.fold(mutableMapOf()) { merged, r ->
            r.forEach { (key, value) -> if (merged[key] !is Result.Failure) merged[key] = value }
            merged
        }
    }

    override fun toString(): String = operands.joinToString(if (mode == CombineMode.AND) " && " else " || ", "(", ")")
}

/** A comparison whose right side is a runtime expression, built once its value is looked up. */
internal class DeferredCriterion(
    val token: String,
    val originalExpr: String,
    val build: (Any?) -> Criterion
) : Criterion {
    override fun negate(): Criterion = DeferredCriterion(token, "!($originalExpr)") { build(it).negate() }

    override fun evaluate(input: CriteriaInput, context: CriteriaContext): Map<String, Any?> =
        build(input.lookup(token, context)).evaluate(input, context)

    override fun toString(): String = originalExpr
}

/*
 * The comparison operator families of simple criteria, picked by the type of the expected value.
 * Each predicate checks an actual value against the expected one; toExpression tells what a
 * generated value must be for the comparison to hold (only equality-like comparisons pin one).
 */
package io.ralraro.arazzo.internal.criteria.evaluation

import io.ralraro.arazzo.internal.criteria.ComparisonOperator
import io.ralraro.core.pattern.ContractException
import java.math.BigDecimal

/**
 * Returns the entry whose symbol matches. Otherwise it throws a ContractException naming the
 * family, for example "=~" on a numeric value.
 */
private fun <E> pick(entries: List<E>, symbol: String, family: String, symbolOf: (E) -> String): E =
    entries.firstOrNull { symbolOf(it) == symbol }
        ?: throw ContractException("Operator $symbol is not supported for $family values", symbol)

/**
 * Numbers and strings are parsed from their trimmed text, so " 42 " and 42 become the same
 * decimal. Any other type, or unparsable text, gives null.
 */
private fun toDecimal(value: Any?): BigDecimal? = when (value) {
    is Number, is String -> value.toString().trim().toBigDecimalOrNull()
    else -> null
}

internal enum class NumericOperator(override val symbol: String) : ComparisonOperator<Number> {
    EQ("=="), NE("!="), LT("<"), LE("<="), GT(">"), GE(">=");

    /**
     * Each operator maps to its logical negation, so LT becomes GE, not GT.
     */
    override fun inverse(): NumericOperator = when (this) {
        EQ -> NE; NE -> EQ; LT -> GE; GE -> LT; GT -> LE; LE -> GT
    }

    /**
     * If either side is not numeric, only NE holds. Comparing 5 with "abc" is false for EQ and LT
     * and true for NE.
     */
    override fun predicate(value: Number): (Any?) -> Boolean = { actual ->
        val expected = toDecimal(value)
        val found = toDecimal(actual)
        if (expected == null || found == null) this == NE
        else {
            // compareTo ignores scale, so 2.0 == 2 holds, which BigDecimal.equals would reject.
            val c = found.compareTo(expected)
            when (this) { EQ -> c == 0; NE -> c != 0; LT -> c < 0; LE -> c <= 0; GT -> c > 0; GE -> c >= 0 }
        }
    }

    override fun normalize(value: Number): Number = value

    /**
     * Only EQ pins the generated value; every other numeric operator leaves it free.
     */
    override fun toExpression(value: Number): Evaluation = if (this == EQ) Evaluation.Pin(value) else Evaluation.Open

    companion object {
        fun fromSymbol(symbol: String): NumericOperator = pick(entries, symbol, "numeric") { it.symbol }
    }
}

internal enum class StringOperator(override val symbol: String) : ComparisonOperator<String> {
    EQ("=="), NE("!="), LT("<"), LE("<="), GT(">"), GE(">="), REGEX("=~"), NOT_REGEX("!~");

    override fun inverse(): StringOperator = when (this) {
        EQ -> NE; NE -> EQ; LT -> GE; GE -> LT; GT -> LE; LE -> GT; REGEX -> NOT_REGEX; NOT_REGEX -> REGEX
    }

    /**
     * The actual value is compared through toString, so the number 5 equals "5". A null actual
     * fails EQ and the ordering operators but passes NE.
     */
    override fun predicate(value: String): (Any?) -> Boolean = { actual ->
        val found = actual?.toString()
        when (this) {
            EQ -> found == value
            NE -> found != value
            // The regex is compiled on each call and may match anywhere in the text: "abc" =~ "b"
            // holds.
            REGEX -> found != null && Regex(value).containsMatchIn(found)
            NOT_REGEX -> found == null || !Regex(value).containsMatchIn(found)
            else -> found != null && found.compareTo(value).let {
                when (this) { LT -> it < 0; LE -> it <= 0; GT -> it > 0; else -> it >= 0 }
            }
        }
    }

    override fun normalize(value: String): String = value

    override fun toExpression(value: String): Evaluation = if (this == EQ) Evaluation.Pin(value) else Evaluation.Open

    companion object {
        fun fromSymbol(symbol: String): StringOperator = pick(entries, symbol, "string") { it.symbol }
    }
}

internal enum class BooleanOperator(override val symbol: String) : ComparisonOperator<Boolean> {
    EQ("=="), NE("!=");

    override fun inverse(): BooleanOperator = if (this == EQ) NE else EQ

    /**
     * Only exact "true" or "false" strings count as booleans. Anything else becomes null, which
     * fails EQ and passes NE.
     */
    override fun predicate(value: Boolean): (Any?) -> Boolean = { actual ->
        val found = when (actual) {
            is Boolean -> actual
            is String -> actual.toBooleanStrictOrNull()
            else -> null
        }
        if (this == EQ) found == value else found != value
    }

    override fun normalize(value: Boolean): Boolean = value

    /**
     * Unlike the other families, both operators pin a value: != true pins false.
     */
    override fun toExpression(value: Boolean): Evaluation = Evaluation.Pin(if (this == EQ) value else !value)

    companion object {
        fun fromSymbol(symbol: String): BooleanOperator = pick(entries, symbol, "boolean") { it.symbol }
    }
}

internal enum class NullOperator(override val symbol: String) : ComparisonOperator<MatchMarker> {
    EQ("=="), NE("!=");

    override fun inverse(): NullOperator = if (this == EQ) NE else EQ

    /**
     * The value must be null exactly when EQ is paired with NULL or NE with NOT_NULL. For example,
     * != NULL holds for any non-null actual.
     */
    override fun predicate(value: MatchMarker): (Any?) -> Boolean = { actual ->
        val isNull = actual == null
        if ((this == EQ) == (value == MatchMarker.NULL)) isNull else !isNull
    }

    override fun normalize(value: MatchMarker): MatchMarker = value

    /**
     * The same rule picks the marker, so NE with NOT_NULL pins NULL.
     */
    override fun toExpression(value: MatchMarker): Evaluation =
        Evaluation.Pin(if ((this == EQ) == (value == MatchMarker.NULL)) MatchMarker.NULL else MatchMarker.NOT_NULL)

    companion object {
        fun fromSymbol(symbol: String): NullOperator = pick(entries, symbol, "null") { it.symbol }
    }
}

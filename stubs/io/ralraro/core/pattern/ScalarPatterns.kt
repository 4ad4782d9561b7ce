/* Stand-in for the outside library io.ralraro.core.pattern (scalar and exact-value patterns):
 * written from this project's callers, called members only. */
package io.ralraro.core.pattern

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.StringProvider
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.random.Random

/**
 * Scalar and exact-value patterns, each with three operations: matches checks a Value and returns
 * Success or a mismatch built by the resolver, generate produces a Value, and parse turns text
 * into a Value. The string, number and boolean patterns first ask resolver.exampleFor for a value
 * and only make a random one when it gives none. The string pattern builds regex-bound strings
 * with the faker's regexify. The number pattern compares bounds as BigDecimal. The regex and
 * query-parameter wrappers pass work to an inner pattern, and the query-parameter patterns parse
 * text with that pattern before matching it.
 */
private val faker by lazy { net.datafaker.Faker() }
private const val ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

/** A string, optionally bounded in length and constrained by a regex that the whole string must match. */
data class StringPattern(
    val minLength: Int? = null,
    val maxLength: Int? = null,
    val regex: String? = null,
    val example: String? = null,
    override val typeAlias: String? = null,
) : ScalarType {
    override val typeName: String get() = "string"

    override fun matches(value: Value, resolver: Resolver): Result {
        if (value !is StringValue) return resolver.typeMismatch(typeName, value)
        return when {
            minLength != null && value.string.length < minLength -> resolver.mismatch("string with minLength $minLength", value)
            maxLength != null && value.string.length > maxLength -> resolver.mismatch("string with maxLength $maxLength", value)
            regex != null && !Regex(regex).matches(value.string) -> resolver.mismatch("string matching regex $regex", value)
            else -> Result.Success()
        }
    }

    override fun generate(resolver: Resolver): Value {
        resolver.exampleFor(this, example)?.let { return it }
        if (regex != null) return StringValue(fromRegex(regex))
        StringProvider.stringFor(this, resolver)?.let { return StringValue(it) }
        val length = 5.coerceAtLeast(minLength ?: 0).coerceAtMost(maxLength ?: Int.MAX_VALUE)
        return StringValue((1..length).map { ALPHANUMERIC.random() }.joinToString(""))
    }

    private fun fromRegex(regex: String): String {
        val body = regex.removePrefix("^").let { if (it.endsWith("$") && !it.endsWith("\\$")) it.dropLast(1) else it }
        val full = Regex(regex)
        repeat(20) {
            val candidate = faker.regexify(body)
            if (full.matches(candidate) && candidate.length >= (minLength ?: 0) && candidate.length <= (maxLength ?: Int.MAX_VALUE)) return candidate
        }
        throw ContractException("Could not generate a string matching the regex $regex within the length limits")
    }

    override fun parse(value: String, resolver: Resolver): Value = StringValue(value)
}

/** A number within optional bounds; without isDoubleFormat only whole numbers match. */
data class NumberPattern(
    val minimum: BigDecimal? = null,
    val maximum: BigDecimal? = null,
    val isDoubleFormat: Boolean = true,
    val example: String? = null,
    val exclusiveMinimum: Boolean = false,
    val exclusiveMaximum: Boolean = false,
    override val typeAlias: String? = null,
) : ScalarType {
    override val typeName: String get() = if (isDoubleFormat) "number" else "integer"

    override fun matches(value: Value, resolver: Resolver): Result {
        if (value !is NumberValue) return resolver.typeMismatch(typeName, value)
        val number = BigDecimal(value.number.toString())
        return when {
            !isDoubleFormat && number.stripTrailingZeros().scale() > 0 -> resolver.typeMismatch(typeName, value)
            minimum != null && (number < minimum || exclusiveMinimum && number.compareTo(minimum) == 0) ->
                resolver.mismatch("number ${if (exclusiveMinimum) ">" else ">="} $minimum", value)
            maximum != null && (number > maximum || exclusiveMaximum && number.compareTo(maximum) == 0) ->
                resolver.mismatch("number ${if (exclusiveMaximum) "<" else "<="} $maximum", value)
            else -> Result.Success()
        }
    }

    override fun generate(resolver: Resolver): Value {
        resolver.exampleFor(this, example)?.let { return it }
        val low = minimum ?: maximum?.takeIf { it < BigDecimal.ONE }?.minus(BigDecimal(100)) ?: BigDecimal.ONE
        val high = maximum ?: low.plus(BigDecimal(1000))
        val lowWhole = if (exclusiveMinimum) low.setScale(0, RoundingMode.FLOOR) + BigDecimal.ONE else low.setScale(0, RoundingMode.CEILING)
        val highWhole = if (exclusiveMaximum) high.setScale(0, RoundingMode.CEILING) - BigDecimal.ONE else high.setScale(0, RoundingMode.FLOOR)
        if (lowWhole <= highWhole) {
            val span = (highWhole - lowWhole).min(BigDecimal(1000)).toLong()
            return NumberValue(numberOf(lowWhole + BigDecimal(Random.nextLong(span + 1))))
        }
        if (isDoubleFormat && low < high) return NumberValue((low + high).divide(BigDecimal(2)).toDouble())
        throw ContractException("No ${typeName} lies between $minimum and $maximum")
    }

    override fun parse(value: String, resolver: Resolver): Value {
        val number = value.trim().toBigDecimalOrNull() ?: throw ContractException("Expected $typeName, actual was \"$value\"")
        return NumberValue(numberOf(number))
    }

    private fun numberOf(number: BigDecimal): Number = when {
        number.stripTrailingZeros().scale() > 0 -> number.toDouble()
        number.abs() <= BigDecimal(Int.MAX_VALUE) -> number.toInt()
        else -> number.toLong()
    }
}

data class BooleanPattern(val example: String? = null, override val typeAlias: String? = null) : ScalarType {
    override val typeName: String get() = "boolean"
    override fun matches(value: Value, resolver: Resolver): Result =
        if (value is BooleanValue) Result.Success() else resolver.typeMismatch(typeName, value)
    override fun generate(resolver: Resolver): Value = resolver.exampleFor(this, example) ?: BooleanValue(Random.nextBoolean())
    override fun parse(value: String, resolver: Resolver): Value =
        value.trim().lowercase().toBooleanStrictOrNull()?.let { BooleanValue(it) } ?: throw ContractException("Expected boolean, actual was \"$value\"")
}

object NullPattern : Pattern {
    override val typeName: String get() = "null"
    override fun matches(value: Value, resolver: Resolver): Result =
        if (value is NullValue) Result.Success() else resolver.typeMismatch(typeName, value)
    override fun generate(resolver: Resolver): Value = NullValue
    override fun parse(value: String, resolver: Resolver): Value =
        if (value.trim() in setOf("", "null")) NullValue else throw ContractException("Expected null, actual was \"$value\"")
}

/** Accepts every value; stands for a schema that says nothing about its value. */
object AnythingPattern : Pattern {
    override val typeName: String get() = "anything"
    override fun matches(value: Value, resolver: Resolver): Result = Result.Success()
    override fun generate(resolver: Resolver): Value = StringPattern().generate(resolver)
    override fun parse(value: String, resolver: Resolver): Value = StringValue(value)
}

/** Accepts every value; the default for inputs that declare no schema. */
object AnyValuePattern : Pattern {
    override val typeName: String get() = "anyvalue"
    override fun matches(value: Value, resolver: Resolver): Result = Result.Success()
    override fun generate(resolver: Resolver): Value = StringPattern().generate(resolver)
    override fun parse(value: String, resolver: Resolver): Value = StringValue(value)
}

/** Exactly one value, such as a fixed path segment, an enum member or a fixed status code. */
data class ExactValuePattern(val pattern: Value, override val typeAlias: String? = null) : Pattern {
    override val typeName: String get() = pattern.displayableValue()

    override fun matches(value: Value, resolver: Resolver): Result {
        return if (value == pattern) Result.Success() else resolver.mismatch(resolver.mismatchMessages.toPartFromValue(pattern), value)
    }

    override fun generate(resolver: Resolver): Value = pattern

    override fun parse(value: String, resolver: Resolver): Value = when (pattern) {
        is StringValue -> StringValue(value)
        is NumberValue -> NumberPattern().parse(value, resolver)
        is BooleanValue -> BooleanPattern().parse(value, resolver)
        is NullValue -> NullPattern.parse(value, resolver)
        else -> parsedJSON(value)
    }
}

/** Another pattern whose values must, written as text, also match a regex. */
class RegexConstrainedPattern(val pattern: Pattern, val regex: String, resolver: Resolver) : Pattern {
    private val compiled = Regex(regex)
    private val base = resolvedHop(pattern, resolver)
    override val typeAlias: String? get() = pattern.typeAlias
    override val typeName: String get() = pattern.typeName

    override fun matches(value: Value, resolver: Resolver): Result {
        val result = pattern.matches(value, resolver)
        if (result is Result.Failure || compiled.matches(value.toStringLiteral())) return result
        return resolver.mismatch("${pattern.typeName} matching regex $regex", value)
    }

    override fun generate(resolver: Resolver): Value {
        if (base is StringPattern) return base.copy(regex = regex, example = null).generate(resolver)
        repeat(20) { pattern.generate(resolver).let { if (matches(it, resolver).isSuccess()) return it } }
        throw ContractException("Could not generate a ${pattern.typeName} matching the regex $regex")
    }

    override fun parse(value: String, resolver: Resolver): Value = pattern.parse(value, resolver)
}

/** A query parameter holding one value: the text is parsed by the inner pattern before it is matched. */
data class QueryParameterScalarPattern(val pattern: Pattern) : ScalarType {
    override val typeAlias: String? get() = pattern.typeAlias
    override val typeName: String get() = pattern.typeName

    override fun matches(value: Value, resolver: Resolver): Result {
        val single = (value as? JSONArrayValue)?.list?.singleOrNull() ?: value
        if (single !is StringValue) return pattern.matches(single, resolver)
        val parsed = try { pattern.parse(single.string, resolver) } catch (e: ContractException) { return resolver.typeMismatch(typeName, single) }
        return pattern.matches(parsed, resolver)
    }

    override fun generate(resolver: Resolver): Value = pattern.generate(resolver)
    override fun parse(value: String, resolver: Resolver): Value = pattern.parse(value, resolver)
}

/** A query parameter that may repeat; pattern holds the pattern of one item. */
data class QueryParameterArrayPattern(val pattern: List<Pattern>, val parameterName: String = "") : Pattern {
    override val typeName: String get() = "array of ${pattern.firstOrNull()?.typeName}"

    override fun matches(value: Value, resolver: Resolver): Result {
        val item = QueryParameterScalarPattern(pattern.firstOrNull() ?: AnythingPattern)
        val values = (value as? JSONArrayValue)?.list ?: listOf(value)
        return Result.fromResults(values.mapIndexed { index, it -> item.matches(it, resolver).breadCrumb("[$index]") })
    }

    override fun generate(resolver: Resolver): Value = JSONArrayValue(pattern.take(1).map { it.generate(resolver) })

    override fun parse(value: String, resolver: Resolver): Value =
        JSONArrayValue(value.split(",").map { (pattern.firstOrNull() ?: AnythingPattern).parse(it.trim(), resolver) })
}

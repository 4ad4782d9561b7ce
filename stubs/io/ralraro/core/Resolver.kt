/* Stand-in for the outside library io.ralraro.core (Resolver and what it carries: Dictionary, example use, object
 * generation, mismatch messages, string providers): written from this project's callers, called members only. */
package io.ralraro.core

import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType
import io.ralraro.core.pattern.UnexpectedKeyCheck
import io.ralraro.core.pattern.ValidateUnexpectedKeys
import io.ralraro.core.pattern.builtInPatterns
import io.ralraro.core.pattern.withPatternDelimiters
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.pattern.withoutPatternDelimiters
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import java.util.ServiceLoader

/** The context of matching and generation: named patterns "(Name)", message wording, example and key choices. */
data class Resolver(
    val newPatterns: Map<String, Pattern> = emptyMap(),
    val defaultExampleResolver: DefaultExampleResolver = UseDefaultExample,
    val jsonObjectResolver: JSONObjectResolver = JSONObjectResolver(),
    val dictionary: Dictionary = Dictionary.empty,
    val mismatchMessages: MismatchMessages = DefaultMismatchMessages,
    val unexpectedKeyCheck: UnexpectedKeyCheck = ValidateUnexpectedKeys,
    val cyclePreventionStack: List<String> = emptyList(),
    val lookupPath: List<String> = emptyList(),
) {
    /** "(Name)" from newPatterns or the built-in types; "(Name?)" adds null, "(Name*)" makes a list. */
    fun getPattern(name: String): Pattern {
        val token = withPatternDelimiters(name.trim())
        newPatterns[token]?.let { return it }
        builtInPatterns[token]?.let { return it }
        val inner = withoutPatternDelimiters(token)
        return when {
            inner.endsWith("?") -> AnyPattern(listOf(getPattern(inner.dropLast(1)), NullPattern))
            inner.endsWith("*") -> ListPattern(getPattern(inner.dropLast(1)))
            else -> throw ContractException("Type $token does not exist")
        }
    }

    /** Runs toResult with this pattern's name marked as in progress; entering the same name again is a cycle. */
    fun <T> withCyclePrevention(pattern: Pattern, toResult: (Resolver) -> T): T {
        if (pattern !is DeferredPattern) return toResult(this)
        if (isCyclic(pattern)) throw ContractException("Invalid pattern cycle: ${(cyclePreventionStack + pattern.typeAlias).joinToString(" -> ")}")
        return toResult(copy(cyclePreventionStack = cyclePreventionStack + pattern.typeAlias))
    }

    fun isCyclic(pattern: Pattern): Boolean = pattern is DeferredPattern && pattern.typeAlias in cyclePreventionStack

    fun matchesPattern(pattern: Pattern, value: Value): Result = pattern.matches(value, this)

    fun updateLookupPath(path: String): Resolver = copy(lookupPath = lookupPath + withoutOptionality(path))

    fun dictionaryValue(): Value? = if (lookupPath.isEmpty()) null else dictionary.getValue(lookupPath.joinToString("."))

    /** A value for pattern at the current lookup path: the dictionary's when it fits, else a generated one. */
    fun generate(pattern: Pattern): Value = dictionaryValue()?.takeIf { pattern.matches(it, this).isSuccess() } ?: pattern.generate(this)

    fun exampleFor(pattern: Pattern, example: String?): Value? = example?.let { defaultExampleResolver.resolveExample(it, pattern, this) }

    fun typeMismatch(expectedType: String, actual: Value): Result =
        Result.Failure(mismatchMessages.typeMismatch(expectedType, actual.displayableValue(), actual.displayableType()))

    fun mismatch(expected: String, actual: Value?): Result =
        Result.Failure(mismatchMessages.mismatchMessage(expected, mismatchMessages.toPartFromValue(actual)))
}

/** Whether generation uses the examples a pattern carries. */
interface DefaultExampleResolver {
    fun resolveExample(example: String, pattern: Pattern, resolver: Resolver): Value?
}

object UseDefaultExample : DefaultExampleResolver {
    override fun resolveExample(example: String, pattern: Pattern, resolver: Resolver): Value? =
        try { pattern.parse(example, resolver).takeIf { pattern.matches(it, resolver).isSuccess() } } catch (e: ContractException) { null }
}

object DoNotUseDefaultExample : DefaultExampleResolver {
    override fun resolveExample(example: String, pattern: Pattern, resolver: Resolver): Value? = null
}

/** generateAllKeys: generated objects carry their optional keys too, not only the mandatory ones. */
data class JSONObjectResolver(val generateAllKeys: Boolean = false)

/** Values to use during generation, looked up by dotted path ("a.b" reads key b inside object a). */
data class Dictionary(private val values: Map<String, Value>) {
    fun getValue(path: String): Value? = values[path] ?: path.split(".").let { parts ->
        parts.drop(1).fold(values[parts.first()]) { value, key -> (value as? JSONObjectValue)?.jsonObject?.get(key) }
    }

    companion object {
        val empty = Dictionary(emptyMap())
        fun from(map: Map<String, Value>): Dictionary = Dictionary(map)
    }
}

/** The wording of match failures. */
interface MismatchMessages {
    fun toPartFromValue(value: Value?): String
    fun inferTypeFromValue(value: Value?): String?
    fun mismatchMessage(expected: String, actual: String): String
    fun expectedKeyWasMissing(keyLabel: String, keyName: String): String
    fun optionalKeyMissing(keyLabel: String, keyName: String): String
    fun unexpectedKey(keyLabel: String, keyName: String): String
    fun typeMismatch(expectedType: String, actualValue: String?, actualType: String?): String
}

object DefaultMismatchMessages : MismatchMessages {
    override fun toPartFromValue(value: Value?): String = when (value) {
        null -> "nothing"
        NullValue -> "null"
        is ScalarValue -> "${value.displayableType()} ${value.displayableValue()}"
        else -> value.displayableType()
    }

    override fun inferTypeFromValue(value: Value?): String? = value?.displayableType()
    override fun mismatchMessage(expected: String, actual: String): String = "Expected $expected, actual was $actual"
    override fun expectedKeyWasMissing(keyLabel: String, keyName: String): String = "Expected $keyLabel named \"$keyName\" was missing"
    override fun optionalKeyMissing(keyLabel: String, keyName: String): String = "Expected optional $keyLabel named \"$keyName\" was missing"
    override fun unexpectedKey(keyLabel: String, keyName: String): String =
        "${keyLabel.replaceFirstChar { it.uppercase() }} named \"$keyName\" was unexpected"
    override fun typeMismatch(expectedType: String, actualValue: String?, actualType: String?): String =
        mismatchMessage(expectedType, listOfNotNull(actualType, actualValue).joinToString(" ").ifEmpty { "nothing" })
}

/** Supplies realistic strings for scalar patterns from the field path (leaf first); found through ServiceLoader. */
interface StringProvider {
    fun getFor(pattern: ScalarType, resolver: Resolver, path: List<String>): String?

    companion object {
        private val providers: List<StringProvider> by lazy { ServiceLoader.load(StringProvider::class.java).toList() }

        fun stringFor(pattern: ScalarType, resolver: Resolver): String? =
            if (resolver.lookupPath.isEmpty()) null
            else providers.firstNotNullOfOrNull { it.getFor(pattern, resolver, resolver.lookupPath.reversed()) }
                ?.takeIf { pattern.matches(StringValue(it), resolver).isSuccess() }
    }
}

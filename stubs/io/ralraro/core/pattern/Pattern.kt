/* Stand-in for the outside library io.ralraro.core.pattern (the Pattern contract, deferred patterns, token helpers):
 * written from this project's callers, called members only. */
package io.ralraro.core.pattern

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.value.Value

/** A shape a value can be checked against (matches), sampled from (generate) or read from text (parse). */
interface Pattern {
    val typeAlias: String? get() = null
    val typeName: String
    fun matches(value: Value, resolver: Resolver): Result
    fun generate(resolver: Resolver): Value
    fun parse(value: String, resolver: Resolver): Value
}

/** Patterns of single values: strings, numbers, booleans and query scalars. */
interface ScalarType : Pattern

/** A pattern that may stand for a JSON object; lists and plain scalars give no object pattern. */
interface PossibleJsonObjectPatternContainer : Pattern {
    val extensions: Map<String, Any?>
    fun jsonObjectPattern(resolver: Resolver): JSONObjectPattern?
}

/** A named reference "(Name)" resolved through Resolver.newPatterns. */
data class DeferredPattern(val pattern: String, val key: String? = null) : Pattern {
    override val typeAlias: String get() = pattern
    override val typeName: String get() = withoutPatternDelimiters(pattern)
    override fun matches(value: Value, resolver: Resolver): Result = resolver.getPattern(pattern).matches(value, resolver)
    override fun generate(resolver: Resolver): Value =
        resolver.withCyclePrevention(this) { resolver.getPattern(pattern).generate(it) }
    override fun parse(value: String, resolver: Resolver): Value = resolver.getPattern(pattern).parse(value, resolver)
}

/** Follows one reference: a DeferredPattern gives the pattern its name stands for, any other pattern itself. */
fun resolvedHop(pattern: Pattern, resolver: Resolver): Pattern =
    if (pattern is DeferredPattern) resolver.getPattern(pattern.pattern) else pattern

@JvmName("resolvedHopOf")
fun Pattern.resolvedHop(resolver: Resolver): Pattern = resolvedHop(this, resolver)

fun isOptional(key: String): Boolean = key.endsWith("?")

fun withoutOptionality(key: String): String = key.removeSuffix("?")

@JvmName("withoutOptionalityOf")
fun String.withoutOptionality(): String = withoutOptionality(this)

fun withPatternDelimiters(name: String): String = if (isPatternToken(name)) name else "($name)"

fun withoutPatternDelimiters(name: String): String =
    if (isPatternToken(name)) name.trim().removePrefix("(").removeSuffix(")") else name

/** "(string)", "(Pet)": a type name in parentheses. */
fun isPatternToken(text: String): Boolean = text.trim().let { it.length > 2 && it.startsWith("(") && it.endsWith(")") }

/** "$name(...)" or "$(...)": a dollar method call or a lookup. */
fun isDollarMethodOrLookup(text: String): Boolean = Regex("""^\$\w*\(.*\)$""", RegexOption.DOT_MATCHES_ALL).matches(text.trim())

internal val builtInPatterns: Map<String, Pattern> by lazy {
    mapOf(
        "(string)" to StringPattern(), "(number)" to NumberPattern(), "(integer)" to NumberPattern(isDoubleFormat = false),
        "(boolean)" to BooleanPattern(), "(null)" to NullPattern, "(anything)" to AnythingPattern, "(anyvalue)" to AnyValuePattern
    )
}

/* Stand-in for the outside library io.ralraro.core.pattern (object, list, array, choice and composite patterns):
 * written from this project's callers, called members only. */
package io.ralraro.core.pattern

import io.ralraro.core.NoBodyPattern
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

/** What an object pattern does with keys it does not declare. */
sealed interface AdditionalProperties {
    object FreeForm : AdditionalProperties
    object NoAdditionalProperties : AdditionalProperties
    data class PatternConstrained(val pattern: Pattern) : AdditionalProperties
}

/** Decides which undeclared keys of a closed object count as unexpected. */
interface UnexpectedKeyCheck {
    fun unexpectedKeys(undeclared: Set<String>): Set<String>
}

object ValidateUnexpectedKeys : UnexpectedKeyCheck {
    override fun unexpectedKeys(undeclared: Set<String>): Set<String> = undeclared
}

object IgnoreUnexpectedKeys : UnexpectedKeyCheck {
    override fun unexpectedKeys(undeclared: Set<String>): Set<String> = emptySet()
}

/** A JSON object; keys ending in "?" are optional. */
data class JSONObjectPattern(
    val pattern: Map<String, Pattern> = emptyMap(),
    val additionalProperties: AdditionalProperties = AdditionalProperties.NoAdditionalProperties,
    override val typeAlias: String? = null,
    val minProperties: Int? = null,
    val maxProperties: Int? = null,
    override val extensions: Map<String, Any?> = emptyMap(),
) : PossibleJsonObjectPatternContainer {
    override val typeName: String get() = "json object"

    override fun jsonObjectPattern(resolver: Resolver): JSONObjectPattern = this

    override fun matches(value: Value, resolver: Resolver): Result {
        if (value !is JSONObjectValue) return resolver.typeMismatch(typeName, value)
        val actual = value.jsonObject
        val declared = pattern.mapValues { (key, _) -> withoutOptionality(key) }
        val keyResults = pattern.map { (key, keyPattern) ->
            val name = withoutOptionality(key)
            val keyValue = actual[name]
            when {
                keyValue != null -> keyPattern.matches(keyValue, resolver).breadCrumb(name)
                isOptional(key) -> Result.Success()
                else -> Result.Failure(resolver.mismatchMessages.expectedKeyWasMissing("key", name), breadCrumb = name)
            }
        }
        val undeclared = actual.filterKeys { it !in declared.values }
        val extraResults = when (val extra = additionalProperties) {
            AdditionalProperties.FreeForm -> emptyList()
            AdditionalProperties.NoAdditionalProperties -> resolver.unexpectedKeyCheck.unexpectedKeys(undeclared.keys).map {
                Result.Failure(resolver.mismatchMessages.unexpectedKey("key", it), breadCrumb = it)
            }
            is AdditionalProperties.PatternConstrained -> undeclared.map { (key, v) -> extra.pattern.matches(v, resolver).breadCrumb(key) }
        }
        val sizeResult = when {
            minProperties != null && actual.size < minProperties -> resolver.mismatch("json object with at least $minProperties properties", value)
            maxProperties != null && actual.size > maxProperties -> resolver.mismatch("json object with at most $maxProperties properties", value)
            else -> Result.Success()
        }
        return Result.fromResults(keyResults + extraResults + sizeResult)
    }

    /** Mandatory keys always; optional keys when the resolver asks for all keys, when minProperties needs them, or when the dictionary holds them. */
    override fun generate(resolver: Resolver): JSONObjectValue {
        var optionalNeeded = (minProperties ?: 0) - pattern.keys.count { !isOptional(it) }
        val entries = pattern.mapNotNull { (key, keyPattern) ->
            val name = withoutOptionality(key)
            val keyResolver = resolver.updateLookupPath(name)
            val wanted = !isOptional(key) || !resolver.isCyclic(keyPattern) &&
                (resolver.jsonObjectResolver.generateAllKeys || optionalNeeded-- > 0 || keyResolver.dictionaryValue() != null)
            if (wanted) name to keyResolver.generate(keyPattern) else null
        }
        return JSONObjectValue(entries.toMap())
    }

    override fun parse(value: String, resolver: Resolver): Value = parsedJSONObject(value)
}

/** A JSON array whose items all match one pattern. */
data class ListPattern(
    val pattern: Pattern,
    override val typeAlias: String? = null,
    val minItems: Int? = null,
    val maxItems: Int? = null,
    override val extensions: Map<String, Any?> = emptyMap(),
) : PossibleJsonObjectPatternContainer {
    override val typeName: String get() = "list"

    override fun jsonObjectPattern(resolver: Resolver): JSONObjectPattern? = null

    override fun matches(value: Value, resolver: Resolver): Result {
        if (value !is JSONArrayValue) return resolver.typeMismatch("json array", value)
        val sizeResult = when {
            minItems != null && value.list.size < minItems -> resolver.mismatch("json array with at least $minItems items", value)
            maxItems != null && value.list.size > maxItems -> resolver.mismatch("json array with at most $maxItems items", value)
            else -> Result.Success()
        }
        return Result.fromResults(listOf(sizeResult) + value.list.mapIndexed { index, item -> pattern.matches(item, resolver).breadCrumb("[$index]") })
    }

    override fun generate(resolver: Resolver): Value {
        val count = if (resolver.isCyclic(pattern)) minItems ?: 0 else (minItems ?: 1).coerceAtLeast(1).coerceAtMost(maxItems ?: Int.MAX_VALUE)
        return JSONArrayValue(List(count) { resolver.generate(pattern) })
    }

    override fun parse(value: String, resolver: Resolver): Value =
        parsedJSON(value) as? JSONArrayValue ?: throw ContractException("Expected a json array, actual was \"$value\"")
}

/** A JSON array with one pattern per position; a single pattern applies to every item. */
data class JSONArrayPattern(val pattern: List<Pattern> = emptyList(), override val typeAlias: String? = null) : Pattern {
    override val typeName: String get() = "json array"

    override fun matches(value: Value, resolver: Resolver): Result {
        if (value !is JSONArrayValue) return resolver.typeMismatch(typeName, value)
        val single = pattern.singleOrNull()
        if (single == null && value.list.size != pattern.size) return resolver.mismatch("json array of ${pattern.size} items", value)
        return Result.fromResults(value.list.mapIndexed { index, item -> (single ?: pattern[index]).matches(item, resolver).breadCrumb("[$index]") })
    }

    override fun generate(resolver: Resolver): Value = JSONArrayValue(pattern.map { resolver.generate(it) })

    override fun parse(value: String, resolver: Resolver): Value =
        parsedJSON(value) as? JSONArrayValue ?: throw ContractException("Expected a json array, actual was \"$value\"")
}

/** A choice: a value matches when any alternative matches it (nullable types, oneOf, anyOf, enums). */
data class AnyPattern(
    val pattern: List<Pattern>,
    val key: String? = null,
    override val typeAlias: String? = null,
    val example: String? = null,
    override val extensions: Map<String, Any?> = emptyMap(),
) : PossibleJsonObjectPatternContainer {
    override val typeName: String get() = pattern.joinToString(" or ") { it.typeAlias?.let(::withoutPatternDelimiters) ?: it.typeName }

    override fun matches(value: Value, resolver: Resolver): Result {
        val results = pattern.map { it.matches(value, resolver) }
        if (results.isEmpty() || results.any { it.isSuccess() }) return Result.Success()
        if (pattern.all { it is ExactValuePattern }) return resolver.mismatch("one of ${pattern.joinToString(", ") { it.typeName }}", value)
        val failures = results.filterIsInstance<Result.Failure>()
        val relevant = pattern.zip(failures).filter { (alternative, _) -> value is NullValue || alternative != NullPattern }.map { it.second }
        return relevant.singleOrNull() ?: Result.Failure.fromFailures(failures)
    }

    override fun generate(resolver: Resolver): Value {
        resolver.exampleFor(this, example)?.let { return it }
        val choices = pattern.filter { it != NullPattern && !resolver.isCyclic(it) }
        if (choices.isEmpty() && NullPattern in pattern) return NullValue
        return resolver.generate(choices.randomOrNull() ?: throw ContractException("No alternative of $typeName can be generated"))
    }

    override fun parse(value: String, resolver: Resolver): Value {
        for (alternative in pattern) {
            val parsed = try { alternative.parse(value, resolver) } catch (e: ContractException) { continue }
            if (alternative.matches(parsed, resolver).isSuccess()) return parsed
        }
        throw ContractException("Could not parse \"$value\" as $typeName")
    }

    /** The object pattern of the one non-null alternative that is an object; null for choices among several shapes. */
    override fun jsonObjectPattern(resolver: Resolver): JSONObjectPattern? {
        val nonNull = pattern.filter { it != NullPattern && it != NoBodyPattern && (it as? ExactValuePattern)?.pattern != NullValue }
        val only = nonNull.singleOrNull()?.let { resolvedHop(it, resolver) } as? PossibleJsonObjectPatternContainer ?: return null
        return only.jsonObjectPattern(resolver)
    }
}

/** All sub-schemas at once (allOf); object sub-schemas merge into one object pattern. */
data class SubSchemaCompositePattern(
    val pattern: List<Pattern>,
    override val typeAlias: String? = null,
    override val extensions: Map<String, Any?> = emptyMap(),
) : PossibleJsonObjectPatternContainer {
    override val typeName: String get() = "all of ${pattern.joinToString(", ") { it.typeAlias ?: it.typeName }}"

    override fun jsonObjectPattern(resolver: Resolver): JSONObjectPattern? {
        val objects = pattern.map { (resolvedHop(it, resolver) as? PossibleJsonObjectPatternContainer)?.jsonObjectPattern(resolver) ?: return null }
        val merged = linkedMapOf<String, Pattern>()
        objects.flatMap { it.pattern.entries }.forEach { (key, keyPattern) ->
            val name = withoutOptionality(key)
            if (!isOptional(key) || "$name?" !in merged && name !in merged) {
                merged.remove("$name?")
                merged[key] = keyPattern
            }
        }
        val open = objects.firstOrNull { it.additionalProperties != AdditionalProperties.NoAdditionalProperties }?.additionalProperties
        return JSONObjectPattern(merged, open ?: AdditionalProperties.NoAdditionalProperties, typeAlias, extensions = objects.fold(extensions) { all, it -> it.extensions + all })
    }

    override fun matches(value: Value, resolver: Resolver): Result =
        jsonObjectPattern(resolver)?.matches(value, resolver) ?: Result.fromResults(pattern.map { it.matches(value, resolver) })

    override fun generate(resolver: Resolver): Value =
        jsonObjectPattern(resolver)?.generate(resolver) ?: resolver.generate(pattern.firstOrNull() ?: AnythingPattern)

    override fun parse(value: String, resolver: Resolver): Value = parsedJSON(value)
}

/** A JSON object with free key names, each key matching keyPattern and each value valuePattern. */
data class DictionaryPattern(val keyPattern: Pattern = StringPattern(), val valuePattern: Pattern, override val typeAlias: String? = null) : Pattern {
    override val typeName: String get() = "dictionary"

    override fun matches(value: Value, resolver: Resolver): Result {
        if (value !is JSONObjectValue) return resolver.typeMismatch("json object", value)
        return Result.fromResults(value.jsonObject.map { (key, item) ->
            Result.fromResults(listOf(QueryParameterScalarPattern(keyPattern).matches(StringValue(key), resolver), valuePattern.matches(item, resolver))).breadCrumb(key)
        })
    }

    override fun generate(resolver: Resolver): Value =
        JSONObjectValue(mapOf(keyPattern.generate(resolver).toStringLiteral() to resolver.generate(valuePattern)))

    override fun parse(value: String, resolver: Resolver): Value = parsedJSONObject(value)
}

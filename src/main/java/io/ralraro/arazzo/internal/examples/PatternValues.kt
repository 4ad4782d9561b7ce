/*
 * Picks a placeholder value for a pattern and provides helpers that thread an ExampleBatch through
 * a series of updates. emptyValue recurses through wrapping patterns down to an object, array or
 * empty-string shape.
 */
package io.ralraro.arazzo.internal.examples

import io.ralraro.arazzo.internal.workflow.Step2
import io.ralraro.conversions.OptionalBodyPattern
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.DictionaryPattern
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.SubSchemaCompositePattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.emptyString

fun Pattern.emptyValue(resolver: Resolver): Value = when {
    this is NoBodyPattern -> emptyString
    // The optional body's inner pattern is recursed on with its NoBodyPattern options filtered
    // out, so an empty-string result is not produced by those options.
    this is OptionalBodyPattern -> pattern.copy(pattern.pattern.filterNot { pattern -> pattern is NoBodyPattern }).emptyValue(resolver)
    this is DeferredPattern -> resolvedHop(this, resolver).emptyValue(resolver)
    this is JSONObjectPattern -> JSONObjectValue(emptyMap())
    this is DictionaryPattern -> JSONObjectValue(emptyMap())
    this is ListPattern -> JSONArrayValue(emptyList())
    this is JSONArrayPattern -> JSONArrayValue(emptyList())
    // The sub-patterns must agree. Two object patterns both give an empty object and keep it,
    // while an object plus a list yields the "(anyvalue)" placeholder.
    this is SubSchemaCompositePattern -> {
        val values = pattern.map { subPattern -> subPattern.emptyValue(resolver) }.distinct()
        if (values.size != 1) StringValue("(anyvalue)") else values.first()
    }
    else -> StringValue("(anyvalue)")
}

fun <T : Step2, SELF : ExampleBatch<T>, U> SELF.applyAll(items: List<U>, action: SELF.(U) -> SELF): SELF {
    // Items are applied left to right, each result feeding the next, and an empty list returns the
    // receiver.
    return items.fold(this as SELF, action)
}

fun <T : Step2, SELF : ExampleBatch<T>, U> SELF.applyIfPresent(value: U?, action: SELF.(U) -> SELF): SELF {
    // A null value leaves the receiver unchanged.
    if (value == null) return this
    return this.action(value)
}

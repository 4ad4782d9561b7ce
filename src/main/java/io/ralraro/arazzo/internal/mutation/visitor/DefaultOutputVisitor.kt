/*
 * Says what an output value is made of: the fields of an object (an optional key gives an
 * optional part), the item of a list (under "[0]"), the parts of the one non-null alternative of a
 * nullable value (all optional), and the object shape of a composite (oneOf with one object
 * shape, allOf). A reference is followed one step. Anything else is a leaf (null).
 */
package io.ralraro.arazzo.internal.mutation.visitor

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.PossibleJsonObjectPatternContainer
import io.ralraro.core.pattern.isOptional
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.pattern.withoutOptionality

class DefaultOutputVisitor {
    fun children(pattern: Pattern, resolver: Resolver): Map<String, OutputField>? {
        return when (val resolved = resolvedHop(pattern, resolver)) {
            is JSONObjectPattern -> resolved.pattern.entries.associate { (key, value) -> withoutOptionality(key) to OutputField(value, isOptional(key)) }
            is ListPattern -> mapOf("[0]" to OutputField(resolved.pattern, false))
            is AnyPattern -> {
                val nonNull = resolved.pattern.filter { it != NullPattern }
                if (nonNull.size == 1 && nonNull.size < resolved.pattern.size) {
                    children(nonNull.single(), resolver)?.mapValues { (_, field) -> field.copy(isOptional = true) }
                } else {
                    resolved.jsonObjectPattern(resolver)?.let { children(it, resolver) }
                }
            }
            is PossibleJsonObjectPatternContainer -> resolved.jsonObjectPattern(resolver)?.let { children(it, resolver) }
            else -> null
        }
    }
}

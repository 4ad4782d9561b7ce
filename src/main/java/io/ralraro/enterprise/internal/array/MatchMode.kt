/*
 * How a dataType matcher checks a value against its type: FULL as the type says, or PARTIAL,
 * where an object may also carry keys the type does not declare. Read from the 'partial' key.
 */
package io.ralraro.enterprise.internal.array

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.IgnoreUnexpectedKeys
import io.ralraro.core.pattern.ReturnValue

enum class MatchMode(val value: String) {
    FULL("full"),
    PARTIAL("partial");

    fun resolver(resolver: Resolver): Resolver =
        if (this == PARTIAL) resolver.copy(unexpectedKeyCheck = IgnoreUnexpectedKeys) else resolver

    companion object {
        fun fromValue(value: String): ReturnValue<MatchMode> =
            entries.firstOrNull { it.value == value.trim() }?.let { HasValue(it) }
                ?: HasFailure("Invalid value '$value' for 'partial', expected one of ${entries.joinToString { it.value }}")
    }
}

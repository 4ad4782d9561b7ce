/*
 * The pattern of an async operation's correlation value: values fit it as they fit the pattern
 * found at the correlation pointer (pattern), and it keeps the topic the correlated message is
 * sent on (sendTopic) and, for a header correlation, the header pointer (headerPointer).
 */
package io.ralraro.arazzo.internal.generation

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.Value

data class CorrelationPattern(
    val sendTopic: String?,
    val pattern: Pattern,
    val headerPointer: String?,
) : Pattern {
    override val typeAlias: String? get() = pattern.typeAlias
    override val typeName: String get() = pattern.typeName

    override fun matches(value: Value, resolver: Resolver): Result = pattern.matches(value, resolver)

    override fun generate(resolver: Resolver): Value = pattern.generate(resolver)

    override fun parse(value: String, resolver: Resolver): Value = pattern.parse(value, resolver)

    companion object {
        fun of(sendTopic: String?, pattern: Pattern, headerPointer: String?): CorrelationPattern =
            CorrelationPattern(sendTopic, pattern, headerPointer)
    }
}

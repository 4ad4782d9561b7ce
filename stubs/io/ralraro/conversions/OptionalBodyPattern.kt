/* Stand-in for the outside library io.ralraro.conversions (OptionalBodyPattern): written from this project's callers, called members only. */
package io.ralraro.conversions

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.Value

/** The body of a request whose body is not required: the choice of no body or the body's pattern. */
data class OptionalBodyPattern(val pattern: AnyPattern) : Pattern {
    override val typeAlias: String? get() = pattern.typeAlias
    override val typeName: String get() = pattern.typeName
    override fun matches(value: Value, resolver: Resolver): Result = pattern.matches(value, resolver)
    override fun generate(resolver: Resolver): Value = resolver.generate(pattern.pattern.last())
    override fun parse(value: String, resolver: Resolver): Value = pattern.parse(value, resolver)
}

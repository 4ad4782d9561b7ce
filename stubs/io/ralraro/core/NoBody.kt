/* Stand-in for the outside library io.ralraro.core (NoBodyPattern, NoBodyValue): written from this project's
 * callers, called members only. The pattern and value of a message without a body. */
package io.ralraro.core

import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

object NoBodyValue : Value {
    override fun toStringLiteral(): String = ""
    override fun toUnformattedString(): String = ""
    override fun displayableValue(): String = "No body"
    override fun displayableType(): String = "no body"
    override fun toNativeValue(): Any? = null
    override fun toString(): String = ""
}

/** Matches an absent body (or an empty text body). */
object NoBodyPattern : Pattern {
    override val typeName: String get() = "(no body)"

    override fun matches(value: Value, resolver: Resolver): Result =
        if (value == NoBodyValue || value is StringValue && value.string.isEmpty()) Result.Success() else resolver.mismatch("no body", value)

    override fun generate(resolver: Resolver): Value = NoBodyValue

    override fun parse(value: String, resolver: Resolver): Value =
        if (value.isEmpty()) NoBodyValue else throw ContractException("Expected no body, actual was \"$value\"")
}

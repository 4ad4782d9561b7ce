/* Stand-in for the outside library io.ralraro.core (values): written from this project's callers, called members only.
 * Value is a JSON-like tree: scalars, objects and arrays, each able to show itself as text or as plain Kotlin data. */
package io.ralraro.core.value

import java.math.BigDecimal
import java.util.Base64

interface Value {
    /** The value as text: the string itself for strings, pretty JSON for objects and arrays. */
    fun toStringLiteral(): String
    /** Like toStringLiteral, but objects and arrays are compact JSON on one line. */
    fun toUnformattedString(): String = toStringLiteral()
    /** The value as shown in messages. */
    fun displayableValue(): String = toUnformattedString()
    /** The name of the value's type as shown in messages, e.g. "string" or "json object". */
    fun displayableType(): String
    /** Plain Kotlin data: String, Number, Boolean, null, Map or List. */
    fun toNativeValue(): Any?
}

interface ScalarValue : Value {
    val nativeValue: Any?
    override fun toNativeValue(): Any? = nativeValue
}

data class StringValue(val string: String = "") : ScalarValue {
    override val nativeValue: String get() = string
    override fun toStringLiteral(): String = string
    override fun displayableType(): String = "string"
    override fun toString(): String = string
}

data class NumberValue(val number: Number) : ScalarValue {
    override val nativeValue: Number get() = number
    override fun toStringLiteral(): String = number.toString()
    override fun displayableType(): String = "number"
    override fun toString(): String = number.toString()

    // Numbers compare by value, so 1, 1L and 1.0 are equal.
    override fun equals(other: Any?): Boolean {
        if (other !is NumberValue) return false
        val (a, b) = number.decimal() to other.number.decimal()
        return if (a != null && b != null) a.compareTo(b) == 0 else number == other.number
    }

    override fun hashCode(): Int = number.decimal()?.stripTrailingZeros()?.hashCode() ?: number.hashCode()

    private fun Number.decimal(): BigDecimal? = toString().toBigDecimalOrNull()
}

data class BooleanValue(val booleanValue: Boolean) : ScalarValue {
    override val nativeValue: Boolean get() = booleanValue
    override fun toStringLiteral(): String = booleanValue.toString()
    override fun displayableType(): String = "boolean"
    override fun toString(): String = booleanValue.toString()
}

object NullValue : ScalarValue {
    override val nativeValue: Any? get() = null
    override fun toStringLiteral(): String = "null"
    override fun displayableType(): String = "null"
    override fun toString(): String = "null"
}

class BinaryValue(val byteArray: ByteArray = ByteArray(0)) : Value {
    override fun toStringLiteral(): String = Base64.getEncoder().encodeToString(byteArray)
    override fun displayableType(): String = "binary"
    override fun toNativeValue(): Any? = byteArray
    override fun equals(other: Any?): Boolean = other is BinaryValue && byteArray.contentEquals(other.byteArray)
    override fun hashCode(): Int = byteArray.contentHashCode()
    override fun toString(): String = toStringLiteral()
}

val emptyString: StringValue = StringValue("")

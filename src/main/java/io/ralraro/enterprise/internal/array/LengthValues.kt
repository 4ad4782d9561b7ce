/*
 * Reads the length keys of a $match(...) map (a whole number, zero or more) and describes a value
 * in length messages.
 */
package io.ralraro.enterprise.internal.array

import io.ralraro.core.BreadCrumb
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

internal object LengthValues {
    fun describe(value: Value): String =
        if (value is ScalarValue) "${value.displayableType()} ${value.displayableValue()}" else value.displayableType()

    fun validate(key: String, value: Value, path: BreadCrumb): ReturnValue<Int> {
        val length = (value as? NumberValue)?.number?.toString()?.toBigDecimalOrNull()
            ?.takeIf { it.signum() >= 0 && it.stripTrailingZeros().scale() <= 0 }?.toInt()
        return length?.let { HasValue(it) }
            ?: HasFailure("The matcher expected '$key' to be a whole number of zero or more, but found ${describe(value)}.", path)
    }
}

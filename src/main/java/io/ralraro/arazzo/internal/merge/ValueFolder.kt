/*
 * Dispatches a Value to one of four callbacks by its runtime kind, so callers can branch over
 * scalars, objects and arrays without type checks of their own.
 */
package io.ralraro.arazzo.internal.merge

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

object ValueFolder : ValueMatcher<Value, ScalarValue, JSONObjectValue, JSONArrayValue> {
    /**
     * Any Value that is not a scalar, object or array reaches onOther, which takes no argument.
     */
    override fun <R> fold(
        value: Value,
        onScalar: (ScalarValue) -> R,
        onObject: (JSONObjectValue) -> R,
        onArray: (JSONArrayValue) -> R,
        onOther: () -> R
    ): R = when (value) {
        is ScalarValue -> onScalar(value)
        is JSONObjectValue -> onObject(value)
        is JSONArrayValue -> onArray(value)
        else -> onOther()
    }
}

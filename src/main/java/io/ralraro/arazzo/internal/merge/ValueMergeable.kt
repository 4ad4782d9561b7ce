/*
 * The contract of a deep value merge. ValueMatcher sorts a value into scalar, object, array or
 * other; ValueMergeable merges two values of the same kind with its merge* functions, and settles
 * two values of different kinds (or of another kind) by its ConflictPolicy.
 */
package io.ralraro.arazzo.internal.merge

import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

interface ValueMatcher<V, S : V, O : V, A : V> {
    fun <R> fold(value: V, onScalar: (S) -> R, onObject: (O) -> R, onArray: (A) -> R, onOther: () -> R): R
}

enum class ConflictPolicy { THROW_ON_CONFLICT, PREFER_RIGHT }

// For two scalars or two arrays: OVERWRITE keeps the right one, RETAIN the left one.
enum class MergeStrategy { OVERWRITE, RETAIN }

interface ValueMergeable {
    val matcher: ValueMatcher<Value, ScalarValue, JSONObjectValue, JSONArrayValue>
    val conflictPolicy: ConflictPolicy
    val strategy: MergeStrategy

    fun mergeScalar(left: ScalarValue, right: ScalarValue): ScalarValue
    fun mergeObject(left: JSONObjectValue, right: JSONObjectValue): JSONObjectValue
    fun mergeArray(left: JSONArrayValue, right: JSONArrayValue): JSONArrayValue

    fun mergeValues(left: Value, right: Value): Value {
        val conflict = {
            when (conflictPolicy) {
                ConflictPolicy.PREFER_RIGHT -> right
                ConflictPolicy.THROW_ON_CONFLICT -> throw ContractException("Cannot merge ${left.displayableType()} with ${right.displayableType()}")
            }
        }
        return matcher.fold(left,
            onScalar = { l -> if (right is ScalarValue) mergeScalar(l, right) else conflict() },
            onObject = { l -> if (right is JSONObjectValue) mergeObject(l, right) else conflict() },
            onArray = { l -> if (right is JSONArrayValue) mergeArray(l, right) else conflict() },
            onOther = conflict,
        )
    }
}

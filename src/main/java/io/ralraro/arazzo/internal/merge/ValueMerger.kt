/*
 * Merges two JSON values according to a strategy: scalars and arrays take one whole side (right
 * under OVERWRITE, left under RETAIN), while objects are combined key by key.
 */
package io.ralraro.arazzo.internal.merge

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

/**
 * Uses ValueFolder for type dispatch and THROW_ON_CONFLICT as the conflict policy unless told
 * otherwise.
 */
class ValueMerger(
    override val matcher: ValueMatcher<Value, ScalarValue, JSONObjectValue, JSONArrayValue> = ValueFolder,
    override val conflictPolicy: ConflictPolicy = ConflictPolicy.THROW_ON_CONFLICT,
    override val strategy: MergeStrategy = MergeStrategy.OVERWRITE
) : ValueMergeable {

    override fun mergeScalar(
        left: ScalarValue,
        right: ScalarValue
    ): ScalarValue = when (strategy) {
        MergeStrategy.OVERWRITE -> right
        MergeStrategy.RETAIN -> left
    }

    override fun mergeObject(
        left: JSONObjectValue,
        right: JSONObjectValue
    ): JSONObjectValue {
        // The key union lists left's keys first and then the keys found only on the right: left
        // {a,b} and right {b,c} give a, b, c.
        val keys = left.jsonObject.keys + right.jsonObject.keys
        // The initial capacity is the key count, but never less than 16.
        val map = LinkedHashMap<String, Value>(keys.size.coerceAtLeast(16))
        for(key in keys) {
            val leftValue = left.jsonObject[key]
            val rightValue = right.jsonObject[key]
            // Keys present on both sides are merged; a key on one side only keeps that side's value.
            val mergedValue = when {
                leftValue != null && rightValue != null -> mergeValues(leftValue, rightValue)
                else -> leftValue ?: rightValue ?: throw IllegalArgumentException("No value for $key, unreachable!")
            }
            map[key] = mergedValue
        }
        return JSONObjectValue(map)
    }

    override fun mergeArray(
        left: JSONArrayValue,
        right: JSONArrayValue
    ): JSONArrayValue {
        // Arrays are never combined element by element; one side replaces the other whole.
        return when (strategy) {
            MergeStrategy.OVERWRITE -> right
            MergeStrategy.RETAIN -> left
        }
    }
}

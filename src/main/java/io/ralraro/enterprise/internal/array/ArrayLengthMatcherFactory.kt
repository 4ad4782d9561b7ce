/*
 * Turns the length keys of a $match(...) map into an ArrayLengthMatcher after validating them, and
 * refuses length assertions outside $match. createFromMap checks which keys are combined, parses
 * each present key with LengthValues, and compares the bounds. It builds the matcher only after
 * all of this, so invalid input stops before any matcher exists.
 */
package io.ralraro.enterprise.internal.array

import io.ralraro.core.BreadCrumb
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.Value

class ArrayLengthMatcherFactory : MatcherFactory {
    override val typeKey: String? = null

    /**
     * Fails for every value, whatever it holds, with the failure tied to the given key.
     */
    override fun createFromValue(
        key: BreadCrumb,
        value: Value,
        context: MatchContext,
    ): ReturnValue<Matcher> {
        return HasFailure(
            "Array length assertions can be used only inside \$match(...).",
            key,
        )
    }

    /**
     * True when any of minLength, maxLength or length is present; the breadcrumb is not consulted.
     */
    override fun hasRequiredKey(key: BreadCrumb, values: Map<String, Value>): Boolean {
        return ARRAY_KEYS.any(values::containsKey)
    }

    override fun createFromMap(
        key: BreadCrumb,
        values: Map<String, Value>,
        context: MatchContext,
    ): ReturnValue<Matcher> {
        // An exact length cannot sit with either bound, so a built matcher never mixes both modes.
        if (values.containsKey(LENGTH) && (values.containsKey(MIN_LENGTH) || values.containsKey(MAX_LENGTH))) {
            return HasFailure(
                "The matcher cannot combine 'length' with 'minLength' or 'maxLength'. Use either an exact length or length bounds.",
                key,
            )
        }

        // Present keys are validated in the order minLength, maxLength, length. The return inside
        // the inline let leaves createFromMap itself, so the first invalid key's failure or
        // exception is returned, recast to the Matcher type. Absent keys stay null.
        val minimumLength = values[MIN_LENGTH]?.let { raw ->
            when (val parsed = LengthValues.validate(MIN_LENGTH, raw, key)) {
                is HasValue -> parsed.value
                is HasFailure -> return parsed.cast()
                is HasException -> return parsed.cast()
            }
        }

        val maximumLength = values[MAX_LENGTH]?.let { raw ->
            when (val parsed = LengthValues.validate(MAX_LENGTH, raw, key)) {
                is HasValue -> parsed.value
                is HasFailure -> return parsed.cast()
                is HasException -> return parsed.cast()
            }
        }

        val length = values[LENGTH]?.let { raw ->
            when (val parsed = LengthValues.validate(LENGTH, raw, key)) {
                is HasValue -> parsed.value
                is HasFailure -> return parsed.cast()
                is HasException -> return parsed.cast()
            }
        }

        // Equal bounds pass, so minLength 3 with maxLength 3 accepts exactly three items;
        // minLength 4 with maxLength 2 fails.
        if (minimumLength != null && maximumLength != null && minimumLength > maximumLength) {
            return HasFailure(
                "The matcher requires 'minLength' to be less than or equal to 'maxLength', but got 'minLength: $minimumLength' and 'maxLength: $maximumLength'.",
                key,
            )
        }

        return HasValue(
            ArrayLengthMatcher(
                path = key,
                minLength = minimumLength,
                maxLength = maximumLength,
                length = length,
            )
        )
    }
}

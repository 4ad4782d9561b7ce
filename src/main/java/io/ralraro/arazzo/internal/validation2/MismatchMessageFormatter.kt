/*
 * Supplies the wording for mismatch messages, describing keys as missing from or unexpected in the
 * specification, and builds partial failures for invalid checks.
 */
package io.ralraro.arazzo.internal.validation2

import io.ralraro.core.MismatchMessages
import io.ralraro.core.Result
import io.ralraro.core.utilities.capitalizeFirstChar
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

object MismatchMessageFormatter : MismatchMessages {
    override fun toPartFromValue(value: Value?): String {
        // Order matters here. A NullValue gives "nullable" before the null-type check runs, a
        // Kotlin null or a value without a displayable type gives "null", and scalars add their
        // unformatted text after "with value".
        return when {
            value is NullValue -> "nullable"
            value?.displayableType() == null -> "null"
            value !is ScalarValue -> value.displayableType()
            else -> "${value.displayableType()} with value ${value.toUnformattedString()}"
        }
    }

    override fun inferTypeFromValue(value: Value?): String? {
        // Unlike toPartFromValue, a Kotlin null yields null rather than text, and NullValue gets
        // no special case.
        if (value == null) return null

        return when (value) {
            is ScalarValue -> "${value.displayableType()} with value ${value.toUnformattedString()}"
            else -> value.displayableType()
        }
    }

    override fun mismatchMessage(expected: String, actual: String): String {
        return "Expected $expected, actual was $actual"
    }

    override fun expectedKeyWasMissing(keyLabel: String, keyName: String): String {
        return "Expected mandatory $keyLabel \"$keyName\" to be present but was missing from the specification"
    }

    override fun optionalKeyMissing(keyLabel: String, keyName: String): String {
        return "Expected optional $keyLabel \"$keyName\" to be present but was missing from the specification"
    }

    override fun unexpectedKey(keyLabel: String, keyName: String): String {
        return "${capitalizeFirstChar(keyLabel)} \"$keyName\" in the specification was unexpected"
    }

    override fun typeMismatch(expectedType: String, actualValue: String?, actualType: String?): String {
        // Ignores actualValue and reports only the two types through mismatchMessage.
        return mismatchMessage("type $expectedType", "type $actualType")
    }

    fun invalidCheck(breadCrumb: String, message: String): Result {
        // Prefixes the message with INVALID CHECK, attaches the given breadcrumb and marks the
        // failure as partial.
        return Result.Failure("INVALID CHECK: $message", breadCrumb = breadCrumb, isPartial = true)
    }
}

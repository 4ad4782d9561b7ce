/*
 * Reads the keys of a matcher: a JSON object as it is, or the text "$match(key: value, ...)".
 * Entries are split at commas outside quotes and brackets, each at its first ':'; a quoted value
 * stays text, an unquoted one reads as a number, boolean or null where it is one.
 */
package io.ralraro.enterprise.internal.array

import io.ralraro.core.BreadCrumb
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.parsedScalarValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

internal object MapValueReader {
    private const val PREFIX = "\$match("

    fun isMatchExpression(value: Value): Boolean =
        value is StringValue && value.nativeValue.trim().let { it.startsWith(PREFIX) && it.endsWith(")") }

    fun toMapOrNull(value: Value): Map<String, Value>? = when {
        value is JSONObjectValue -> value.jsonObject
        isMatchExpression(value) -> parse((value as StringValue).nativeValue.trim().removePrefix(PREFIX).removeSuffix(")"))
        else -> null
    }

    private fun parse(body: String): Map<String, Value>? {
        val entries = mutableListOf<String>()
        var depth = 0
        var quote: Char? = null
        var start = 0
        body.forEachIndexed { i, c ->
            when {
                quote != null -> if (c == quote && body.getOrNull(i - 1) != '\\') quote = null
                c == '"' || c == '\'' -> quote = c
                c in "([{" -> depth++
                c in ")]}" -> depth--
                c == ',' && depth == 0 -> entries.add(body.substring(start, i)).also { start = i + 1 }
            }
        }
        entries.add(body.substring(start))
        return entries.filter { it.isNotBlank() }.associate { entry ->
            val colon = entry.indexOf(':').takeIf { it > 0 } ?: return null
            val raw = entry.substring(colon + 1).trim()
            val quoted = raw.length >= 2 && raw.first() in "\"'" && raw.last() == raw.first()
            entry.substring(0, colon).trim() to if (quoted) StringValue(raw.substring(1, raw.length - 1)) else parsedScalarValue(raw)
        }
    }
}

// A $match(...) text whose entries cannot be read is refused before it is used as an operand.
internal fun Value.validateValue(key: BreadCrumb): ReturnValue<Nothing>? =
    if (MapValueReader.isMatchExpression(this) && MapValueReader.toMapOrNull(this) == null)
        HasFailure("Invalid matcher expression ${displayableValue()}: each entry must read 'key: value'", key)
    else null

/*
 * Resolves the runtime expressions in a value. A string that is one expression ("$steps.a.outputs.id"
 * or "{$steps.a.outputs.id}") becomes the value the lookup gives for it; expressions embedded in
 * longer text ("Bearer {$steps.login.outputs.token}") are replaced by their text. Objects and arrays
 * are resolved entry by entry; other values stay as they are.
 */
package io.ralraro.arazzo.internal.expression.evaluation

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

class ExpressionEvaluator {
    fun evaluate(value: Value, lookup: (String) -> Value): Value = when (value) {
        is JSONObjectValue -> JSONObjectValue(value.jsonObject.mapValues { (_, entry) -> evaluate(entry, lookup) })
        is JSONArrayValue -> JSONArrayValue(value.list.map { evaluate(it, lookup) })
        is StringValue -> evaluateText(value, lookup)
        else -> value
    }

    private fun evaluateText(value: StringValue, lookup: (String) -> Value): Value {
        val text = value.string.trim()
        whole.matchEntire(text)?.let { return lookup(it.groupValues[1].ifEmpty { it.groupValues[2] }) }
        if (!embedded.containsMatchIn(value.string)) return value
        return StringValue(embedded.replace(value.string) { match ->
            lookup(match.groupValues[1]).let { if (it is StringValue) it.string else it.toStringLiteral() }
        })
    }

    private companion object {
        val whole = Regex("""^\{(\$[^{}\s]+)}$|^(\$(?:url|method|statusCode|request|response|message|inputs|outputs|steps|workflows|sourceDescriptions|components)\b[^\s{}]*)$""")
        val embedded = Regex("""\{(\$[^{}\s]+)}""")
    }
}

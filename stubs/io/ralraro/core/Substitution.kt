/* Stand-in for the outside library io.ralraro.core (Substitution): written from this project's callers, called
 * members only. A store of captured values: "$capture(name)" in an example marks where a value is captured from
 * the actual message, "$lookup(name)" or "$lookup(name.key)" reads one back. */
package io.ralraro.core

import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

data class Substitution(val store: Map<String, Value> = emptyMap()) {
    fun lookup(name: String): Value =
        Dictionary.from(store).getValue(name.trim()) ?: throw ContractException("No value has been captured as \"$name\"")

    /** Text that is one lookup gives the stored value itself; lookups inside longer text are replaced by their text. */
    fun resolve(text: String): Value {
        lookupToken.matchEntire(text.trim())?.let { return lookup(it.groupValues[1]) }
        return StringValue(lookupToken.replace(text) { lookup(it.groupValues[1]).toStringLiteral() })
    }

    fun upsertStoreUsing(key: String, value: Value?): Substitution =
        if (value == null) this else copy(store = store + (key to value))

    /** Stores each value of actual that sits where expected holds a "$capture(name)" marker. */
    fun upsertStoreUsing(expected: JSONObjectValue, actual: JSONObjectValue, resolver: Resolver): Substitution =
        captures(expected, actual).fold(this) { substitution, (key, value) -> substitution.upsertStoreUsing(key, value) }

    private fun captures(expected: Value, actual: Value?): List<Pair<String, Value>> = when {
        actual == null -> emptyList()
        expected is StringValue -> captureToken.matchEntire(expected.string.trim())?.let { listOf(it.groupValues[1].trim() to actual) }.orEmpty()
        expected is JSONObjectValue && actual is JSONObjectValue -> expected.jsonObject.flatMap { (key, value) -> captures(value, actual.jsonObject[key]) }
        expected is JSONArrayValue && actual is JSONArrayValue -> expected.list.zip(actual.list).flatMap { (e, a) -> captures(e, a) }
        else -> emptyList()
    }

    companion object {
        private val lookupToken = Regex("\\\$lookup\\(([^)]+)\\)")
        private val captureToken = Regex("\\\$capture\\(([^)]+)\\)")
        fun isOrContainsLookup(text: String): Boolean = lookupToken.containsMatchIn(text)
        fun isOrContainsCapture(text: String): Boolean = captureToken.containsMatchIn(text)
    }
}

/* Stand-in for the outside library io.ralraro.core.substitution: written from this project's callers, called
 * members only. Replaces the lookups in every string of a value tree from a Substitution store. */
package io.ralraro.core.substitution

import io.ralraro.core.Substitution
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

object ValueSubstitutionVisitor {
    fun resolve(value: Value, substitution: Substitution): ReturnValue<Value> =
        try { HasValue(visit(value, substitution)) } catch (e: Exception) { HasException(e) }

    private fun visit(value: Value, substitution: Substitution): Value = when (value) {
        is StringValue -> if (Substitution.isOrContainsLookup(value.string)) substitution.resolve(value.string) else value
        is JSONObjectValue -> JSONObjectValue(value.jsonObject.mapValues { visit(it.value, substitution) })
        is JSONArrayValue -> JSONArrayValue(value.list.map { visit(it, substitution) })
        else -> value
    }
}

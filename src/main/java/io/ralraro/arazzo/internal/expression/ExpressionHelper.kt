/*
 * Small helpers for values and runtime-expression paths: plain data as a Value, and joining the
 * parts of a dotted path ("steps.a" + "outputs" gives "steps.a.outputs"; an index or a JSON pointer
 * fragment is appended as it is).
 */
package io.ralraro.arazzo.internal.expression

import io.ralraro.core.utilities.toValue as plainToValue
import io.ralraro.core.value.Value

object ExpressionHelper {
    // Maps, lists, strings, numbers, booleans and null as the matching Value.
    fun toValue(value: Any?): Value = value.plainToValue()

    fun joinPath(prefix: String, name: String): String = when {
        prefix.isEmpty() -> name
        name.isEmpty() -> prefix
        else -> "$prefix.$name"
    }

    // An index ("[0]") or a fragment ("#/id") joins without a dot.
    fun appendPath(prefix: String, path: String): String =
        if (path.startsWith("[") || path.startsWith("#")) prefix + path else joinPath(prefix, path)

    fun appendIndex(key: String, index: String): String = key + index

    // A key path as a name a runtime expression can carry after "outputs.": "response.body.items[0].id"
    // gives "responseBodyItems0Id".
    fun toExpression(keyPath: String): String {
        val words = keyPath.split(Regex("[^A-Za-z0-9_]+")).filter { it.isNotEmpty() }
        val name = words.mapIndexed { i, word -> if (i == 0) word else word.replaceFirstChar { it.uppercaseChar() } }.joinToString("")
        return if (name.isEmpty() || name.first().isDigit()) "_$name" else name
    }

    // Adds a JSON pointer to an expression, extending the fragment it already has.
    fun appendFragment(expression: String, pointer: String): String {
        val tail = pointer.removePrefix("#").trimStart('/')
        if (tail.isEmpty()) return expression
        return if (expression.contains('#')) "${expression.trimEnd('/')}/$tail" else "$expression#/$tail"
    }

    // "/items/0/id" gives "items[0].id".
    fun pointerToPath(pointer: String): String =
        PathSegment2.PathParser.parse("#" + pointer.removePrefix("#")).mapIndexed { i, segment -> segment.render(first = i == 0) }.joinToString("")
}

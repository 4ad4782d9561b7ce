/*
 * The runtime expressions a text holds: the whole text when it is one expression ("$steps.a.outputs.id"),
 * else each one embedded in braces ("Bearer {$steps.login.outputs.token}"), in order, without the braces.
 */
package io.ralraro.arazzo.internal.expression.embedded

private val embedded = Regex("""\{(\$[^{}]+)}""")

fun references(text: String): Sequence<String> {
    val trimmed = text.trim()
    if (trimmed.startsWith("$") && !trimmed.contains('{')) return sequenceOf(trimmed)
    return embedded.findAll(text).map { it.groupValues[1].trim() }
}

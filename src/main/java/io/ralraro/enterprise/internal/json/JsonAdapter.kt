/*
 * Lets code read and rebuild trees of any node type N through kinds, strings, keyed properties and
 * indexed elements.
 */
package io.ralraro.enterprise.internal.json

interface JsonAdapter<N> {
    fun kindOf(node: N): NodeKind
    fun stringValue(node: N): String?
    fun properties(node: N): Sequence<JsonLikeProperty<N>>
    fun elements(node: N): Sequence<JsonLikeElement<N>>

    fun fromText(text: String): N
    fun fromProperties(properties: List<JsonLikeProperty<N>>): N
    fun fromElements(elements: List<N>): N
}

/*
 * Pairs a value with the bit set of contexts it belongs to and a prioritize flag.
 */
package io.ralraro.openapi.internal.faker

import java.util.BitSet

data class ContextEntry<V>(
    val contextBits: BitSet,
    val value: V,
    val prioritize: Boolean = true
) {
    override fun toString(): String =
        "Entry(contextBits=$contextBits, value=$value, prioritize=$prioritize)"
}

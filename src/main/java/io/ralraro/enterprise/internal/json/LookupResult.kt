/*
 * The lookup outcome: Success carries the node and its NodeKind, and Failure carries a message.
 */
package io.ralraro.enterprise.internal.json

sealed interface LookupResult<out N> {
    data class Success<out N>(val value: N, val kind: NodeKind) : LookupResult<N>
    data class Failure(val message: String) : LookupResult<Nothing>
}

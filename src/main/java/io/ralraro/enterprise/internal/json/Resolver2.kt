/*
 * Resolves a file name to a lookup result and describes a node as a string.
 */
package io.ralraro.enterprise.internal.json

interface Resolver2<N> {
    fun resolve(fileName: String): LookupResult<N>
    fun describe(node: N): String
}

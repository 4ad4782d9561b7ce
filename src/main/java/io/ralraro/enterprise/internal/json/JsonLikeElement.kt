/*
 * Pairs an array child with its index, which extends the JSON pointer.
 */
package io.ralraro.enterprise.internal.json

data class JsonLikeElement<N>(val value: N, val index: Int)

/*
 * Pairs an object child with its key; destructured as (value, key).
 */
package io.ralraro.enterprise.internal.json

data class JsonLikeProperty<N>(val value: N, val key: String)

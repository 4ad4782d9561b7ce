/*
 * Pairs a store key with the id value of one resource under it.
 */
package io.ralraro.openapi.internal.stateful

import io.ralraro.core.value.Value

data class ResourceReference(
    val key: ResourceStoreKey,
    val id: Value
)

/*
 * Names a resource bucket by its specification and resource name.
 */
package io.ralraro.openapi.internal.stateful

data class ResourceStoreKey(
    val specificationIdentity: String,
    val resourceName: String,
)

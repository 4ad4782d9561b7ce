/*
 * Holds one resource as Jackson reads it: its name, base path, operations wrapped in entries, and
 * shared operation properties that fall back to a default instance when absent.
 */
package io.ralraro.openapi.internal.stateful

import com.fasterxml.jackson.annotation.JsonProperty

internal data class ResourceDefinition(
    @param:JsonProperty("name")
    val name: String,
    @param:JsonProperty("basePath")
    val basePath: String,
    @param:JsonProperty("operations")
    val operations: List<ResourceOperationEntry>,
    @param:JsonProperty("commonOperationProperties")
    val commonOperationProperties: ResourceOperationProperties = ResourceOperationProperties()
)

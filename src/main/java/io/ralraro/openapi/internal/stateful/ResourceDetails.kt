/*
 * Same shape as ResourceDefinition, but public and with each operation held directly as
 * ResourceOperationDetails rather than wrapped in an operation entry.
 */
package io.ralraro.openapi.internal.stateful

import com.fasterxml.jackson.annotation.JsonProperty

data class ResourceDetails(
    @param:JsonProperty("name")
    val name: String,
    @param:JsonProperty("basePath")
    val basePath: String,
    @param:JsonProperty("operations")
    val operations: List<ResourceOperationDetails>,
    @param:JsonProperty("commonOperationProperties")
    val commonOperationProperties: ResourceOperationProperties = ResourceOperationProperties()
)

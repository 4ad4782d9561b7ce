/*
 * Wraps a ResourceDefinition under a "resource" key for Jackson binding.
 */
package io.ralraro.openapi.internal.stateful

import com.fasterxml.jackson.annotation.JsonProperty

internal data class ResourceEntry(
    @param:JsonProperty("resource")
    val resource: ResourceDefinition
)

/*
 * Wraps a ResourceOperationDetails under an "operation" key for Jackson binding.
 */
package io.ralraro.openapi.internal.stateful

import com.fasterxml.jackson.annotation.JsonProperty

internal data class ResourceOperationEntry(
    @param:JsonProperty("operation")
    val operation: ResourceOperationDetails
)

/*
 * Describes one operation on a resource as read from JSON: a required id plus optional identifier,
 * idempotency key, action, error message path and updates, each defaulting when absent.
 */
package io.ralraro.openapi.internal.stateful

import com.fasterxml.jackson.annotation.JsonProperty
import kotlin.collections.emptyList

data class ResourceOperationDetails(
    @param:JsonProperty("id")
    val id: String,
    @param:JsonProperty("identifier")
    val identifier: String? = null,
    @param:JsonProperty("idempotencyKey")
    val idempotencyKey: String? = null,
    @param:JsonProperty("action")
    val action: CrudOperation? = null,
    @param:JsonProperty("errorMessagePath")
    val errorMessagePath: String? = null,
    @param:JsonProperty("update")
    val update: List<ResourceUpdate> = emptyList()
)

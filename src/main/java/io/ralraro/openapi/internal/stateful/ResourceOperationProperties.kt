/*
 * Holds optional per-operation settings read through Jackson; every value is absent by default,
 * and the update list is empty unless given.
 */
package io.ralraro.openapi.internal.stateful

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Each property names its JSON key on both the constructor parameter and the field, so Jackson
 * uses the same key either way.
 */
data class ResourceOperationProperties(
    @param:JsonProperty("identifier") @field:JsonProperty("identifier") val identifier: String? = null,
    @param:JsonProperty("idempotencyKey") @field:JsonProperty("idempotencyKey") val idempotencyKey: String? = null,
    @param:JsonProperty("action") @field:JsonProperty("action") val action: CrudOperation? = null,
    @param:JsonProperty("errorMessagePath") @field:JsonProperty("errorMessagePath") val errorMessagePath: String? = null,
    @param:JsonProperty("update") @field:JsonProperty("update") val update: List<ResourceUpdate> = emptyList(),
)

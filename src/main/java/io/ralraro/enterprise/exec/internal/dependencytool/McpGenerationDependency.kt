/*
 * Describes one dependency, bound from JSON by Jackson. Its name and specification path are
 * required, while the base URL and both server types are optional strings.
 */
package io.ralraro.enterprise.exec.internal.dependencytool

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The JSON key openapiServerType maps to the differently cased property openApiServerType.
 */
data class McpGenerationDependency @JsonCreator constructor(
    @param:JsonProperty("name") @field:JsonProperty("name") val name: String,
    @param:JsonProperty("specificationPath") @field:JsonProperty("specificationPath") val specificationPath: String,
    @param:JsonProperty("baseUrl") @field:JsonProperty("baseUrl") val baseUrl: String? = null,
    @param:JsonProperty("openapiServerType") @field:JsonProperty("openapiServerType") val openApiServerType: String? = null,
    @param:JsonProperty("asyncApiServerType") @field:JsonProperty("asyncApiServerType") val asyncApiServerType: String? = null,
)

/*
 * The arguments of add_dependency_to_config, bound from the tool call's JSON by Jackson. The four
 * path and identity fields are required; the base URL and the two server types may be left out.
 */
package io.ralraro.enterprise.exec.internal.dependencytool

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

internal data class AddDependencyArguments @JsonCreator constructor(
    @param:JsonProperty("configPath") val configPath: String,
    @param:JsonProperty("name") val name: String,
    @param:JsonProperty("specificationPath") val specificationPath: String,
    @param:JsonProperty("expectedConfigIdentity") val expectedConfigIdentity: String,
    @param:JsonProperty("baseUrl") val baseUrl: String? = null,
    @param:JsonProperty("openapiServerType") val openApiServerType: String? = null,
    @param:JsonProperty("asyncApiServerType") val asyncApiServerType: String? = null,
)

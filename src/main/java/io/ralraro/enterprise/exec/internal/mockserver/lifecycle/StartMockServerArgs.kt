/*
 * JSON arguments for starting a mock server, which Jackson builds through the annotated
 * constructor; only mockId is required, and every other field defaults to null.
 */
package io.ralraro.enterprise.exec.internal.mockserver.lifecycle

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

data class StartMockServerArgs @JsonCreator constructor(
    @param:JsonProperty("mockId") @field:JsonProperty("mockId") val mockId: String,
    @param:JsonProperty("configPath") @field:JsonProperty("configPath") val configPath: String? = null,
    @param:JsonProperty("contractPaths") @field:JsonProperty("contractPaths") val contractPaths: List<String>? = null,
    @param:JsonProperty("port") @field:JsonProperty("port") val port: Int? = null,
    @param:JsonProperty("exampleDirectories") @field:JsonProperty("exampleDirectories") val exampleDirectories: List<String>? = null,
    @param:JsonProperty("openapiServerType") @field:JsonProperty("openapiServerType") val openapiServerType: String? = null
) {
    @JsonIgnore
    fun hasOptionalSettings(): Boolean = contractPaths != null || port != null || exampleDirectories != null

    @JsonIgnore
    fun hasConfigPath(): Boolean = !configPath.isNullOrBlank()
}

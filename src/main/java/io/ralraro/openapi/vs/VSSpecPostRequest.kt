/*
 * A request body that carries a spec path, bound from the JSON field specPath.
 */
package io.ralraro.openapi.vs

import com.fasterxml.jackson.annotation.JsonProperty

data class VSSpecPostRequest(
    @JsonProperty("specPath") val specPath: String
)

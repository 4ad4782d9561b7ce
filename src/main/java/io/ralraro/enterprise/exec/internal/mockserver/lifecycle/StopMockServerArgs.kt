/*
 * JSON argument naming the mock server to stop by its mockId alone.
 */
package io.ralraro.enterprise.exec.internal.mockserver.lifecycle

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class StopMockServerArgs @JsonCreator constructor(
    @param:JsonProperty("mockId") @field:JsonProperty("mockId") val mockId: String
)
